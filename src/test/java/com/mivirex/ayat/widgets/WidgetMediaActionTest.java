/*
 * The widgets' media buttons (WidgetMediaAction) acting on the active player.
 */
package com.mivirex.ayat.widgets;

import static com.mivirex.ayat.audio.MediaTestHost.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import app.quran.PlaybackUtils;

import com.mivirex.ayat.audio.MediaTestHost;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WidgetMediaActionTest {
    static final String A = "https://server8.mp3quran.net/afs/001.mp3";
    static final String B = "https://server8.mp3quran.net/afs/002.mp3";
    /**
     * Favorites are kept in "native_favorites", keyed by track URL.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences favorites = app.getSharedPreferences("native_favorites", 0);

    @After public void tearDown() {
        // Releases the test host's player so the next test starts without one.
        MediaTestHost.release();
    }

    private void press(String button) {
        // Sends an explicit broadcast to WidgetMediaAction with the button's action, then idles so
        // the command is done before the assertions.
        app.sendBroadcast(new Intent(app, WidgetMediaAction.class).setAction("com.mivirex.ayat." + button));
        ShadowLooper.idleMainLooper();
    }

    @Test public void buttonsActOnTheActivePlayer() throws Exception {
        // Pressed before any player is bound, and it stores nothing: the single favorite counted
        // later is the one added for A.
        press("favorite");
        ExoPlayer player = MediaTestHost.bind().player;
        press("toggle");
        // A toggle with nothing loaded does not start playback.
        assertFalse(player.getPlayWhenReady());
        // Both tracks go through the test host's cache helper before the playlist of A then B is
        // loaded, with A current.
        MediaTestHost.cache(app, A, 1);
        MediaTestHost.cache(app, B, 2);
        PlaybackUtils.handleCommand(app, player, json("type", "load", "url", A, "tracks", new JSONArray().put(json("url", A)).put(json("url", B))));
        press("toggle");
        MediaTestHost.await(player::isPlaying);
        press("toggle");
        assertFalse(player.getPlayWhenReady());
        // Next and previous move between the playlist's two items, index 1 and back to 0.
        press("next");
        assertEquals(1, player.getCurrentMediaItemIndex());
        press("previous");
        assertEquals(0, player.getCurrentMediaItemIndex());
        // Repeat switches between repeating one item and off.
        press("repeat");
        assertEquals(Player.REPEAT_MODE_ONE, player.getRepeatMode());
        press("repeat");
        assertEquals(Player.REPEAT_MODE_OFF, player.getRepeatMode());
        press("favorite");
        assertTrue(favorites.getBoolean(A, false));
        press("favorite");
        // A second press keeps the key but stores false; the size check shows it is still the only
        // key.
        assertFalse(favorites.getBoolean(A, true));
        assertEquals(1, favorites.getAll().size());
        // A finished or stopped recitation starts again.
        press("next");
        // After next moves to B, playback runs to the end; a toggle in the ENDED state plays
        // again, and so does one after stop() leaves the player idle.
        press("toggle");
        MediaTestHost.await(() -> player.getPlaybackState() == Player.STATE_ENDED);
        press("toggle");
        assertTrue(player.getPlayWhenReady());
        assertNotEquals(Player.STATE_ENDED, player.getPlaybackState());
        player.stop();
        press("toggle");
        assertNotEquals(Player.STATE_IDLE, player.getPlaybackState());
    }
}
