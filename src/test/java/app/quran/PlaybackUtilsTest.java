/*
 * Playing a recitation through a controller connected to AyatMediaService, and the
 * rules of handleCommand.
 */
package app.quran;

import static com.mivirex.ayat.audio.MediaTestHost.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.MediaController;

import com.mivirex.ayat.audio.AyatMediaService;
import com.mivirex.ayat.audio.MediaTestHost;

import java.io.File;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaybackUtilsTest {
    /**
     * Two track URLs that the player accepts, in contrast to the http URL and the look-alike host
     * used further down.
     */
    static final String A = "https://server8.mp3quran.net/afs/001.mp3";
    static final String B = "https://server8.mp3quran.net/afs/002.mp3";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each test binds the service itself; the binding is released here after each one.
     */
    @After public void tearDown() {
        MediaTestHost.release();
    }

    /**
     * Builds a JSON command from alternating keys and values and hands it to handleCommand, using
     * either a MediaController or the ExoPlayer directly as the Player.
     */
    private void send(Player player, Object... message) throws Exception {
        PlaybackUtils.handleCommand(app, player, json(message));
    }

    @Test public void playQueuesTrustedTracksFromTheCacheAndPausesAtEachEnd() throws Exception {
        AyatMediaService service = MediaTestHost.bind();
        MediaController controller = MediaTestHost.connect(app);
        MediaTestHost.cache(app, A, 1);
        // The file returned for B shows that the queued item plays from the cache.
        File cachedB = MediaTestHost.cache(app, B, 2);
        // The middle track is on a look-alike host and is left out, so only two of the three are
        // queued.
        JSONArray tracks = new JSONArray().put(json("url", A, "title", "t1", "chapter", 1))
                .put(json("url", "https://mp3quran.net.example/x.mp3")).put(json("url", B, "title", "t2", "chapter", 2));
        send(controller, "type", "play", "url", A, "title", "الفاتحة", "reader", "العفاسي", "readerId", 123,
                "chapter", 1, "tracks", tracks, "autoNext", false);
        ExoPlayer player = service.player;
        MediaTestHost.await(player::isPlaying);
        assertEquals(2, player.getMediaItemCount());
        assertEquals(A, player.getCurrentMediaItem().mediaId);
        assertEquals(B, player.getMediaItemAt(1).mediaId);
        assertEquals(Uri.fromFile(cachedB), player.getMediaItemAt(1).localConfiguration.uri);
        // The readerId given with the command is copied into the extras of every queued item, not
        // only the first.
        assertEquals(123, player.getMediaItemAt(1).mediaMetadata.extras.getInt("readerId"));
        // autoNext false: the end of the first surah pauses there instead of going on to the next.
        MediaTestHost.await(() -> !player.getPlayWhenReady());
        // Paused at the end of item 0 and still READY, rather than ENDED or moved on to item 1.
        assertEquals(0, player.getCurrentMediaItemIndex());
        assertEquals(Player.STATE_READY, player.getPlaybackState());
    }

    @Test public void commandsActOnlyAsTheirRulesSay() throws Exception {
        // No controller is connected here, so commands go straight to the service's ExoPlayer.
        ExoPlayer player = MediaTestHost.bind().player;
        MediaTestHost.cache(app, A, 1);
        MediaTestHost.cache(app, B, 2);
        send(player, "type", "play", "url", "http://server8.mp3quran.net/afs/001.mp3");
        // A plain http URL is refused and nothing is queued.
        assertEquals(0, player.getMediaItemCount());
        send(player, "type", "play", "url", B, "autoNext", true, "tracks", new JSONArray().put(json("url", A)).put(json("url", B)));
        // Playback starts at B, index 1 of the two tracks, and autoNext true means items are not
        // paused at their ends.
        assertEquals(1, player.getCurrentMediaItemIndex());
        assertFalse(player.getPauseAtEndOfMediaItems());
        MediaTestHost.await(player::isPlaying);
        // A first load of another track leaves the playing one alone.
        send(player, "type", "load", "url", A, "firstLoad", true);
        // B, already playing, is still the current item.
        assertEquals(B, player.getCurrentMediaItem().mediaId);
        // Pause and seek act only on the current track.
        send(player, "type", "pause", "url", A);
        // A is not the current track, so this pause is ignored.
        assertTrue(player.getPlayWhenReady());
        send(player, "type", "pause", "url", B);
        assertFalse(player.getPlayWhenReady());
        send(player, "type", "seek", "url", B, "position", 400);
        send(player, "type", "seek", "url", A, "position", 900);
        // The seek with A was ignored, so the 400 ms from the seek with B remains.
        assertEquals(400, player.getCurrentPosition());
        send(player, "type", "seek", "url", B, "position", -5);
        // A negative position is raised to 0.
        assertEquals(0, player.getCurrentPosition());
        send(player, "type", "load", "url", A);
        assertEquals(A, player.getCurrentMediaItem().mediaId);
        // A plain load replaces the whole queue with this single track and leaves it paused.
        assertEquals(1, player.getMediaItemCount());
        assertFalse(player.getPlayWhenReady());
        // Speed 0.25–3, volume 0–1, 1 when the value is missing; repeat one track or none.
        send(player, "type", "speed", "value", 5);
        assertEquals(3f, player.getPlaybackParameters().speed, 0f);
        send(player, "type", "speed", "value", 0.1);
        // A speed below 0.25 is raised to 0.25, as 5 was lowered to 3 above.
        assertEquals(0.25f, player.getPlaybackParameters().speed, 0f);
        send(player, "type", "volume", "value", -1);
        assertEquals(0f, player.getVolume(), 0f);
        send(player, "type", "volume");
        assertEquals(1f, player.getVolume(), 0f);
        send(player, "type", "repeat", "enabled", true);
        assertEquals(Player.REPEAT_MODE_ONE, player.getRepeatMode());
        send(player, "type", "repeat");
        // Without enabled the repeat mode goes back to off.
        assertEquals(Player.REPEAT_MODE_OFF, player.getRepeatMode());
        // At most 114 tracks are queued.
        JSONArray many = new JSONArray();
        // URLs numbered 000 to 119, so B, the one ending in 002, is the third entry.
        for (int i = 0; i < 120; i++) many.put(json("url", String.format("https://server8.mp3quran.net/afs/%03d.mp3", i)));
        send(player, "type", "load", "url", B, "tracks", many);
        assertEquals(114, player.getMediaItemCount());
        // B is at index 2, so the entries before it were not the ones dropped by the 114 cap.
        assertEquals(2, player.getCurrentMediaItemIndex());
    }
}
