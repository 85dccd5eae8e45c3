/*
 * Runs one of three jobs on a single target object, chosen by kind. Kind 0 tells a loader's release
 * callback (the target) that the loader was released. Kind 1 removes a Messenger's binder
 * from a collection. Any other kind pushes the activity's media state to its WebView as JSON and
 * reposts itself every 350 ms, but only while the activity is resumed and has a WebView.
 */
package player;

import android.os.Messenger;

import androidx.media3.exoplayer.upstream.Loader;
import androidx.media3.session.MediaController;

import com.mivirex.ayat.audio.AyatMediaService;
import com.mivirex.ayat.nativeapp.HybridActivity;

import n0.m_2;

public final class TaskRunnable implements Runnable {
    // selects which task run() performs on the target
    public final int kind;
    /**
     * The object the task acts on. run() casts it to Loader.ReleaseCallback, m_2 or HybridActivity
     * according to kind, so a target that does not match its kind throws ClassCastException there.
     */
    public final Object target;

    public TaskRunnable(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                ((Loader.ReleaseCallback) this.target).onLoaderReleased();
                return;
            case 1:
                m_2 connection = (m_2) this.target;
                // The Messenger's binder is the key removed, so only the entry registered under
                // that exact binder goes.
                connection.g.e.remove(((Messenger) connection.e.g).getBinder());
                return;
            default:
                HybridActivity hybridActivity = (HybridActivity) this.target;
                if (hybridActivity.resumed && hybridActivity.webView != null) {
                    MediaController webSession = hybridActivity.mediaBrowser;
                    if (webSession != null) {
                        String stateJson = AyatMediaService.buildStateJson(webSession).toString();
                        // Comparing with the last JSON sent skips the script call when nothing
                        // changed, while the poll below is still rescheduled.
                        if (!stateJson.equals(hybridActivity.lastStateJson)) {
                            hybridActivity.lastStateJson = stateJson;
                            // The optional call `?.` makes the script do nothing if the page has
                            // not defined window.__ayatHybrid yet.
                            hybridActivity.webView.evaluateJavascript("window.__ayatHybrid?.sync(" + stateJson + ")", null);
                        }
                    }
                    // Reposting this same instance makes a polling loop. The loop ends on the
                    // first run that finds the activity paused or without a WebView, and it
                    // restarts only if something posts the task again.
                    hybridActivity.handler.postDelayed(this, 350L);
                    return;
                }
                return;
        }
    }
}
