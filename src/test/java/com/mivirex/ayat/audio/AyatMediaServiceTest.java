/*
 * The reminder recitation (REMINDER_PLAY) and the session's media
 * notification.
 */
package com.mivirex.ayat.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.FrameLayout;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.session.MediaController;

import app.audio.AudioFiles;
import app.quran.PlaybackUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class AyatMediaServiceTest {
    static final String A = "https://server8.mp3quran.net/afs/001.mp3";
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    /**
     * The reminder start intent, delivered by calling onStartCommand directly with a new start id
     * each time; a start while the reminder plays stops it instead of starting another.
     */
    private final Intent reminder = new Intent(app, AyatMediaService.class).setAction("com.mivirex.ayat.REMINDER_PLAY");

    /**
     * Destroys whatever service instance is running, so the static flags read in these tests
     * (reminderActive, reminderMode) start each test from what onDestroy leaves.
     */
    @After public void tearDown() {
        MediaTestHost.release();
    }

    // The content description of the reminder's play/stop button.
    private CharSequence button(Notification notification) {
        // Inflates the notification's RemoteViews into a throwaway FrameLayout, finds the view
        // with that resource id and reads its content description, which the tests compare with
        // the expected label.
        return notification.contentView.apply(app, new FrameLayout(app)).findViewById(2131165232).getContentDescription();
    }

    /**
     * Reads a bundled asset as UTF-8 text, so the tests compare against the same reader list and
     * chapter titles the app ships.
     */
    private String asset(String name) throws Exception {
        return new String(app.getAssets().open(name).readAllBytes(), StandardCharsets.UTF_8);
    }

    // Caches every chapter of every reminder reader (links to one file), so any choice plays here.
    private void cacheReaders() throws Exception {
        // Each reader entry needs a folder_url. A chapter's cache key is sha256Hex of folder_url
        // plus the zero-padded file name, e.g. chapter 7 gives folder_url + "007.mp3", the same
        // naming MediaTestHost.cache uses for its files.
        JSONArray readers = new JSONArray(asset("reminder-readers.json"));
        // One silent MP3 and its .json sidecar are written once for the silence URL. Every reader
        // and chapter then gets hard links to those two files, so 114 entries per reader take no
        // extra space. Each linked .json still holds the silence URL and chapter 1.
        File mp3 = MediaTestHost.cache(app, "https://mp3quran.net/silence.mp3", 1);
        File json = new File(mp3.getParent(), mp3.getName().replace(".mp3", ".json"));
        for (int i = 0; i < readers.length(); i++) {
            for (int chapter = 1; chapter <= 114; chapter++) {
                String key = AudioFiles.sha256Hex(readers.getJSONObject(i).getString("folder_url") + String.format("%03d.mp3", chapter));
                // Files.createLink throws if the target name already exists, so two readers with
                // the same folder_url would stop the test here.
                Files.createLink(new File(mp3.getParent(), key + ".mp3").toPath(), mp3.toPath());
                Files.createLink(new File(mp3.getParent(), key + ".json").toPath(), json.toPath());
            }
        }
    }

    /**
     * Seeds reader 123 and chapter 7 as the last choice and sets REPEAT_MODE_ONE. The start must
     * pick a different reader and chapter, save them back to the same preferences, build the item
     * from them and turn repeat off.
     */
    @Test public void reminderPlaysAnotherReaderAndChapterAndASecondStartStopsIt() throws Exception {
        AyatMediaService service = MediaTestHost.bind();
        cacheReaders();
        ShadowService shadow = shadowOf(service);
        SharedPreferences saved = app.getSharedPreferences("reminder_recitation", 0);
        saved.edit().putInt("reader", 123).putInt("chapter", 7).commit();
        service.player.setRepeatMode(Player.REPEAT_MODE_ONE);
        service.onStartCommand(reminder, 0, 1);
        int reader = saved.getInt("reader", 0);
        int chapter = saved.getInt("chapter", 0);
        assertNotEquals(123, reader);
        assertNotEquals(7, chapter);
        MediaItem item = service.player.getCurrentMediaItem();
        // The saved chapter, zero-padded, ends the media id, e.g. chapter 7 would end in
        // "/007.mp3".
        assertTrue(item.mediaId.endsWith(String.format("/%03d.mp3", chapter)));
        assertEquals(reader, item.mediaMetadata.extras.getInt("readerId"));
        // surah-index.json is a zero-based array of titles, hence chapter - 1.
        assertEquals(new JSONArray(asset("surah-index.json")).getString(chapter - 1), item.mediaMetadata.title.toString());
        MediaTestHost.await(service.player::isPlaying);
        assertEquals(Player.REPEAT_MODE_OFF, service.player.getRepeatMode());
        // While the reminder plays, the service is in the foreground under id 854, and the button
        // describes stopping.
        assertEquals(854, shadow.getLastForegroundNotificationId());
        assertEquals("إيقاف التلاوة", button(shadow.getLastForegroundNotification()));
        assertTrue(AyatMediaService.buildStateJson(service.player).getBoolean("reminderTrack"));

        // A second start while playing stops the recitation: the player goes idle, reminderActive
        // clears and the foreground ends. Notification 854 stays posted, now with the other button
        // label.
        service.onStartCommand(reminder, 0, 2);
        assertEquals(Player.STATE_IDLE, service.player.getPlaybackState());
        assertFalse(AyatMediaService.reminderActive);
        assertTrue(shadow.isForegroundStopped());
        assertEquals("تشغيل قارئ عشوائي", button(shadowOf(notifications).getNotification(854)));
        // The reader is random: repeated starts make a repeat of the last reader show up.
        for (int start = 0; start < 20; start++) {
            saved.edit().putInt("reader", 123).commit();
            // Each pass resets the saved reader to 123 before starting, so every start must avoid
            // that reader.
            service.onStartCommand(reminder, 0, 3);
            assertNotEquals(123, saved.getInt("reader", 0));
            // The second start in each pass stops playback, so the next pass again begins from a
            // stopped reminder.
            service.onStartCommand(reminder, 0, 4);
        }
    }

    @Test public void reminderForegroundEndsOnPauseAndOnlyAUserPlayEndsReminderMode() throws Exception {
        AyatMediaService service = MediaTestHost.bind();
        cacheReaders();
        service.onStartCommand(reminder, 0, 1);
        MediaTestHost.await(service.player::isPlaying);
        // Pausing (as from the session) ends the reminder's foreground but not reminder mode.
        service.player.pause();
        // The pause is handled through main-looper callbacks, so they run before the flags are
        // checked.
        ShadowLooper.idleMainLooper();
        assertFalse(AyatMediaService.reminderActive);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(AyatMediaService.reminderMode);
        // A new start after the pause sets reminderActive again.
        service.onStartCommand(reminder, 0, 2);
        assertTrue(AyatMediaService.reminderActive);
        String reminderUrl = service.player.getCurrentMediaItem().mediaId;
        JSONObject play = MediaTestHost.json("type", "play", "url", A);
        // A play command without userActivated is ignored while reminder mode holds, so the
        // reminder item stays current.
        PlaybackUtils.handleCommand(app, service.player, play);
        assertEquals(reminderUrl, service.player.getCurrentMediaItem().mediaId);
        // put changes the same JSONObject and returns it. Adding userActivated true replaces the
        // item and clears reminderMode, reminderActive and the reminderTrack state field.
        PlaybackUtils.handleCommand(app, service.player, play.put("userActivated", true));
        assertEquals(A, service.player.getCurrentMediaItem().mediaId);
        assertFalse(AyatMediaService.reminderMode);
        assertFalse(AyatMediaService.reminderActive);
        assertFalse(AyatMediaService.buildStateJson(service.player).getBoolean("reminderTrack"));
    }

    @Test public void aFailedReminderStartLeavesReminderModeAsItWas() throws Exception {
        AyatMediaService service = MediaTestHost.bind();
        // Only A is cached, so the later play has a local file.
        MediaTestHost.cache(app, A, 1);
        // A saved reader of another type makes reading it throw, after the readers are parsed.
        app.getSharedPreferences("reminder_recitation", 0).edit().putString("reader", "123").commit();
        // After the failed start, neither reminder flag is set, and a plain play command is then
        // accepted as in normal mode.
        service.onStartCommand(reminder, 0, 1);
        assertFalse(AyatMediaService.reminderActive);
        assertFalse(AyatMediaService.reminderMode);
        PlaybackUtils.handleCommand(app, service.player, MediaTestHost.json("type", "play", "url", A));
        assertEquals(A, service.player.getCurrentMediaItem().mediaId);
        assertFalse(AyatMediaService.buildStateJson(service.player).getBoolean("reminderTrack"));
    }

    @Test public void sessionNotificationShowsWhilePlayingAndGoesWhenPaused() throws Exception {
        AyatMediaService service = MediaTestHost.bind();
        // Plays through a connected MediaController, so the command goes through the session.
        // Notification 1001 then takes its title from the command's "title" field.
        MediaController controller = MediaTestHost.connect(app);
        MediaTestHost.cache(app, A, 1);
        PlaybackUtils.handleCommand(app, controller, MediaTestHost.json("type", "play", "url", A, "title", "الفاتحة"));
        MediaTestHost.await(service.player::isPlaying);
        ShadowService shadow = shadowOf(service);
        assertEquals(1001, shadow.getLastForegroundNotificationId());
        assertFalse(shadow.isForegroundStopped());
        assertEquals("الفاتحة", shadowOf(notifications).getNotification(1001).extras.getString(Notification.EXTRA_TITLE));
        controller.pause();
        // The foreground ends some time after the pause, so it is awaited instead of checked at
        // once. The notification is then gone as well.
        MediaTestHost.await(() -> shadow.isForegroundStopped());
        assertTrue(shadow.isForegroundStopped());
        assertNull(shadowOf(notifications).getNotification(1001));
        // Runs what is still queued on the main looper before tearDown destroys the service.
        ShadowLooper.idleMainLooper();
    }
}
