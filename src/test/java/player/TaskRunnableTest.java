/*
 * The player state that TaskRunnable kind 2 sends to HybridActivity's page.
 */
package player;

import static com.mivirex.ayat.audio.MediaTestHost.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.mivirex.ayat.audio.MediaTestHost;
import com.mivirex.ayat.nativeapp.HybridActivity;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class TaskRunnableTest {
    static final String A = "https://server8.mp3quran.net/afs/001.mp3";
    /**
     * The page gets the state as a script call: this prefix, a JSON object and a closing
     * parenthesis.
     */
    static final String SYNC = "window.__ayatHybrid?.sync(";
    private final Application app = RuntimeEnvironment.getApplication();

    @After public void tearDown() {
        MediaTestHost.release();
    }

    @Test public void resumedPageGetsTheStateWhenItChanges() throws Exception {
        MediaTestHost.bind();
        MediaTestHost.cache(app, A, 1);
        ActivityController<HybridActivity> started = Robolectric.buildActivity(HybridActivity.class).setup();
        HybridActivity activity = started.get();
        // The media browser connects after setup; the play message needs it in place.
        MediaTestHost.await(() -> activity.mediaBrowser != null);
        ShadowWebView web = shadowOf(activity.webView);
        activity.onWebMessage(json("type", "play", "url", A, "title", "الفاتحة", "reader", "العفاسي", "readerId", 123, "chapter", 1), null);
        MediaTestHost.await(() -> activity.mediaBrowser.isPlaying());
        // Advancing 350 ms gives the activity time to push the state once the player is playing.
        ShadowLooper.idleMainLooper(350, TimeUnit.MILLISECONDS);
        String js = web.getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith(SYNC) && js.endsWith(")"));
        // Strips the prefix and the closing parenthesis to leave the JSON.
        JSONObject state = new JSONObject(js.substring(SYNC.length(), js.length() - 1));
        assertTrue(state.getLong("duration") > 0);
        // Duration and position change as playback goes on, so they are taken out before the exact
        // comparison.
        state.remove("duration");
        state.remove("position");
        // The two objects are compared as strings, so the key order must match as well as the
        // values.
        assertEquals(json("url", A, "title", "الفاتحة", "reader", "العفاسي", "artwork", "", "chapter", 1, "readerId", 123,
                "playing", true, "reminderTrack", false, "ended", false, "repeat", false, "error", "").toString(), state.toString());
        activity.mediaBrowser.pause();
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertTrue(web.getLastEvaluatedJavascript().contains("\"playing\":false"));
        // An unchanged state is not sent again, and a paused activity sends nothing.
        activity.webView.evaluateJavascript("mark", null);
        ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS);
        assertEquals("mark", web.getLastEvaluatedJavascript());
        // Once the activity is paused, even a change to playing pushes nothing.
        started.pause();
        activity.mediaBrowser.play();
        ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS);
        assertEquals("mark", web.getLastEvaluatedJavascript());
    }
}
