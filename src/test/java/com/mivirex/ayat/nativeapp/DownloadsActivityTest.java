/*
 * The saved recitations screen (list, play, delete, save the current surah).
 */
package com.mivirex.ayat.nativeapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.exoplayer.ExoPlayer;
import app.audio.AudioFiles;
import com.mivirex.ayat.audio.AyatMediaService;
import com.mivirex.ayat.audio.MediaTestHost;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import standin.HttpsStandIn;

/**
 * The tests write recitations straight into the audio folder, as an .mp3 and a .json sidecar named
 * by sha256Hex(url). They then build DownloadsActivity and read its list. Each test ends by
 * destroying any bound service.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadsActivityTest {
    /**
     * The text the list shows as its third text line when nothing is saved.
     */
    static final String EMPTY = "لا توجد تلاوات محمّلة";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The folder save() writes to and the save tests inspect afterwards.
     */
    private final File dir = new File(app.getFilesDir(), "quran-audio");

    @After
    public void release() {
        MediaTestHost.release();
    }

    /** Without the host's part the controller never connects (and play stays disabled). */
    private void unbound() {
        // Robolectric then refuses to bind this service, so a MediaController never connects.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AyatMediaService.class));
    }

    /**
     * Always writes the .json sidecar, and writes a three-byte .mp3 only when withMp3 is true.
     * Returns the .mp3 path either way, so callers can check whether it exists.
     */
    private File save(String url, String json, boolean withMp3) throws Exception {
        dir.mkdirs();
        File mp3 = new File(dir, AudioFiles.sha256Hex(url) + ".mp3");
        if (withMp3) Files.write(mp3.toPath(), new byte[] {1, 2, 3});
        Files.writeString(new File(dir, AudioFiles.sha256Hex(url) + ".json").toPath(), json);
        return mp3;
    }

    private File save(String url, String title, String reader, int chapter) throws Exception {
        // Builds the sidecar with the fields the list shows (title, reader) plus url, chapter and
        // a fixed readerId of 3.
        return save(url, new JSONObject().put("url", url).put("title", title).put("reader", reader)
                .put("chapter", chapter).put("readerId", 3).toString(), true);
    }

    /** Labels of the list's text lines (not buttons), in order. */
    static List<String> lines(DownloadsActivity activity) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < activity.list.getChildCount(); i++) {
            View child = activity.list.getChildAt(i);
            // Button extends TextView, so buttons are excluded explicitly. Row LinearLayouts are
            // skipped, which leaves the heading, status and recitation lines.
            if (child instanceof TextView && !(child instanceof Button)) out.add(((TextView) child).getText().toString());
        }
        return out;
    }

    /** The play (0) or delete (1) button of each row, in order. */
    static List<Button> rowButtons(DownloadsActivity activity, int which) {
        List<Button> out = new ArrayList<>();
        for (int i = 0; i < activity.list.getChildCount(); i++) {
            View child = activity.list.getChildAt(i);
            // Each row is a LinearLayout holding the play button at child 0 and delete at child 1.
            if (child instanceof LinearLayout) out.add((Button) ((LinearLayout) child).getChildAt(which));
        }
        return out;
    }

    static Button saveButton(DownloadsActivity activity) {
        // When shown, the save-current button is the list's third child. Otherwise that child is a
        // text line, and this returns null.
        View third = activity.list.getChildAt(2);
        return third instanceof Button ? (Button) third : null;
    }

    @Test
    public void listsSavedRecitationsSortedWithPlayDisabledUntilConnected() throws Exception {
        // Without a connection, the empty list and the play buttons are checked in the
        // disconnected state.
        unbound();
        DownloadsActivity empty = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
        // With the folder empty, the third text line is the empty-list message.
        assertEquals(EMPTY, lines(empty).get(2));

        save("https://server8.mp3quran.net/saad/002.mp3", "Al-Baqarah", "Saad", 2);
        save("https://server11.mp3quran.net/yasser/001.mp3", "Al-Fatiha", "Yasser", 1);
        save("https://server7.mp3quran.net/ali/002.mp3", "Al-Baqarah", "Ali", 2);
        // Skipped: no audio beside it, an untrusted URL, malformed JSON, no url.
        save("https://server7.mp3quran.net/ali/003.mp3", "{\"url\":\"https://server7.mp3quran.net/ali/003.mp3\"}", false);
        save("http://server7.mp3quran.net/ali/004.mp3", "Al-Nisa", "Ali", 4);
        save("https://server7.mp3quran.net/ali/005.mp3", "{\"url\":", true);
        save("https://server7.mp3quran.net/ali/006.mp3", "{\"title\":\"x\"}", true);

        DownloadsActivity activity = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // Only the four valid entries are listed, as "title · reader" lines. The expected order
        // puts chapter 1 first and, within chapter 2, Ali before Saad.
        assertEquals(List.of("التلاوات المحمّلة", "", "Al-Fatiha · Yasser", "Al-Baqarah · Ali", "Al-Baqarah · Saad"), lines(activity));
        // Stays null because the controller never connected.
        assertEquals(null, activity.browser);
        for (Button play : rowButtons(activity, 0)) assertFalse(play.isEnabled());
        for (Button delete : rowButtons(activity, 1)) assertTrue(delete.isEnabled());
    }

    @Test
    public void playSendsTheSavedItemToThePlayer() throws Exception {
        AyatMediaService service = MediaTestHost.bind();
        String url = "https://server11.mp3quran.net/yasser/001.mp3";
        // cache writes a silent MP3 and a .json with only url and chapter 1, which is enough for a
        // listed row.
        File mp3 = MediaTestHost.cache(app, url, 1);
        DownloadsActivity activity = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        // Enabled once the controller is connected.
        Button play = rowButtons(activity, 0).get(0);
        // Enabled because bind() registered the service's binder, so the controller connected
        // while the looper idled.
        assertTrue(play.isEnabled());
        play.performClick();
        ExoPlayer player = service.player;
        MediaTestHost.await(player::isPlaying);
        assertEquals(url, player.getCurrentMediaItem().mediaId);
        // The media id stays the remote URL, but the player reads the cached local file.
        assertEquals(Uri.fromFile(mp3), player.getCurrentMediaItem().localConfiguration.uri);
        assertTrue(player.isPlaying());
    }

    @Test
    public void deleteAsksThenRemovesKeepsOrReportsFailure() throws Exception {
        File first = save("https://server11.mp3quran.net/yasser/001.mp3", "Al-Fatiha", "Yasser", 1);
        File second = save("https://server11.mp3quran.net/yasser/002.mp3", "Al-Baqarah", "Yasser", 2);
        unbound();
        DownloadsActivity activity = Robolectric.buildActivity(DownloadsActivity.class).setup().get();

        // The first pass taps the negative button, and the file is checked again before the second
        // pass, proving it was kept. The second pass taps the positive button and deletes it.
        for (int button : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            assertTrue(first.isFile());
            rowButtons(activity, 1).get(0).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
            ShadowLooper.idleMainLooper();
        }
        // Both the .mp3 and its .json sidecar are removed, and the list is rebuilt without that
        // row.
        assertFalse(first.exists() || new File(dir, first.getName().replace(".mp3", ".json")).exists());
        assertEquals(List.of("التلاوات المحمّلة", "", "Al-Baqarah · Yasser"), lines(activity));

        // A directory in place of the audio cannot be deleted while it holds a file.
        rowButtons(activity, 1).get(0).performClick();
        // After the dialog opens, the .mp3 is replaced by a non-empty directory, so confirming
        // fails. The status shows the error, and the .json sidecar is left in place.
        assertTrue(second.delete() && new File(second, "x").mkdirs());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("تعذّر حذف الملف.", activity.statusView.getText().toString());
        assertTrue(new File(dir, second.getName().replace(".mp3", ".json")).isFile());
    }

    /** Puts an item with url as the player's current one (as the page's "load" leaves it) and relists. */
    static void setCurrent(AyatMediaService service, DownloadsActivity activity, String url) {
        // These extras and the title and artist are what the saved .json must carry, e.g. readerId
        // 5 below.
        Bundle extras = new Bundle();
        extras.putInt("chapter", 1);
        extras.putInt("readerId", 5);
        service.player.setMediaItem(new MediaItem.Builder().setMediaId(url).setUri(url).setMediaMetadata(
                new MediaMetadata.Builder().setTitle("Al-Fatiha").setArtist("Yasser").setExtras(extras).build()).build());
        ShadowLooper.idleMainLooper();
        // Relisting reads the new current item, which makes the save-current button appear.
        activity.refreshList();
    }

    static void awaitSave() throws InterruptedException {
        // Same wait as for the share activity, for the "ayat-save" thread.
        for (Thread thread : Thread.getAllStackTraces().keySet()) if (thread.getName().equals("ayat-save")) thread.join(20_000);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Writes the body under root at path, and beside it a .status file: a first line with the
     * status code (for 302, also the target) followed by header lines.
     */
    static void serve(Path root, String path, byte[] body, String status) throws Exception {
        Files.createDirectories(root.resolve(path).getParent());
        Files.write(root.resolve(path), body);
        Files.writeString(root.resolve(path + ".status"), status);
    }

    @Test
    public void savesTheCurrentSurahInTheBackgroundThenListsIt() throws Exception {
        Path root = HttpsStandIn.start();
        byte[] audio = new byte[100_000];
        Arrays.fill(audio, (byte) 7);
        // 100,000 bytes all set to 7, so the saved file must match byte for byte.
        serve(root, "yasser/001.mp3", audio, "200\nContent-Type: audio/mpeg");
        AyatMediaService service = MediaTestHost.bind();
        DownloadsActivity activity = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // No current item yet, so no save button.
        assertEquals(null, saveButton(activity));
        String url = "https://server11.mp3quran.net/yasser/001.mp3";
        setCurrent(service, activity, url);

        saveButton(activity).performClick();
        assertEquals("جارٍ حفظ التلاوة على الجهاز…", activity.statusView.getText().toString());
        // While the save runs, the status shows progress and the button is disabled. After the
        // thread ends, the button is enabled again and the status is cleared.
        assertFalse(saveButton(activity).isEnabled());
        awaitSave();
        assertTrue(saveButton(activity).isEnabled());
        assertEquals("", activity.statusView.getText().toString());
        assertEquals("Al-Fatiha · Yasser", lines(activity).get(2));
        assertArrayEquals(audio, Files.readAllBytes(AudioFiles.findCachedAudio(app, url).toPath()));
        // The sidecar is compared as a string, so its key order must be url, title, reader,
        // chapter, readerId. The readerId 5 comes from the item's extras.
        assertEquals(new JSONObject().put("url", url).put("title", "Al-Fatiha").put("reader", "Yasser")
                .put("chapter", 1).put("readerId", 5).toString(), Files.readString(new File(dir, AudioFiles.sha256Hex(url) + ".json").toPath()));
    }

    @Test
    public void aFailedSaveShowsAnErrorAndLeavesNoFiles() throws Exception {
        Path root = HttpsStandIn.start();
        byte[] audio = new byte[5000];
        serve(root, "a/404.mp3", audio, "404\nContent-Type: audio/mpeg");
        serve(root, "a/html.mp3", audio, "200\nContent-Type: text/html");
        serve(root, "a/empty.mp3", new byte[0], "200\nContent-Type: audio/mpeg");
        // The declared Content-Length of 9000 exceeds the 5000-byte body.
        serve(root, "a/short.mp3", audio, "200\nContent-Type: audio/mpeg\nContent-Length: 9000");
        // Following this redirect would succeed, but redirects are not followed.
        serve(root, "a/ok.mp3", audio, "200\nContent-Type: audio/mpeg");
        serve(root, "a/moved.mp3", audio, "302 https://server8.mp3quran.net/a/ok.mp3\nContent-Type: audio/mpeg");
        AyatMediaService service = MediaTestHost.bind();
        DownloadsActivity activity = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // The first URL is on a different host from the others. Each case must end with the error
        // status and an empty or absent folder; dir.list() returns null when the folder does not
        // exist.
        for (String url : new String[] {"https://updates.example/a/ok.mp3",
                "https://server8.mp3quran.net/a/404.mp3", "https://server8.mp3quran.net/a/html.mp3",
                "https://server8.mp3quran.net/a/empty.mp3",
                "https://server8.mp3quran.net/a/short.mp3", "https://server8.mp3quran.net/a/moved.mp3"}) {
            setCurrent(service, activity, url);
            saveButton(activity).performClick();
            awaitSave();
            assertEquals(url, "تعذّر حفظ التلاوة على الجهاز.", activity.statusView.getText().toString());
            String[] left = dir.list();
            assertTrue(url, left == null || left.length == 0);
        }
    }
}
