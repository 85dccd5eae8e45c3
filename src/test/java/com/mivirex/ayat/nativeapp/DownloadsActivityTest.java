/*
 * Issue 7, jobs 1-4: the saved recitations screen (list, play, delete, save the current surah).
 */
package com.mivirex.ayat.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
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
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DownloadsActivityTest {
    static final String EMPTY = "لا توجد تلاوات محمّلة";
    private final Application app = RuntimeEnvironment.getApplication();
    private final File dir = new File(app.getFilesDir(), "quran-audio");

    /** The host's part of the media connection (see the brief): returns the running service. */
    static AyatMediaService bindHost(Application app) {
        AyatMediaService service = Robolectric.buildService(AyatMediaService.class).create().get();
        ComponentName component = new ComponentName(app, AyatMediaService.class);
        Intent intent = new Intent("androidx.media3.session.MediaSessionService").setComponent(component);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, service.onBind(intent));
        return service;
    }

    /** A short silent MPEG-1 layer III stream (128 kbit/s, 44.1 kHz frames of 417 bytes). */
    static byte[] silentMp3() {
        byte[] data = new byte[417 * 40];
        for (int i = 0; i < data.length; i += 417) {
            data[i] = (byte) 0xFF; data[i + 1] = (byte) 0xFB; data[i + 2] = (byte) 0x90; data[i + 3] = 0x64;
        }
        return data;
    }

    private File save(String url, String json, boolean withMp3) throws Exception {
        dir.mkdirs();
        String key = AudioFiles.sha256Hex(url);
        if (withMp3) Files.write(new File(dir, key + ".mp3").toPath(), silentMp3());
        File meta = new File(dir, key + ".json");
        Files.write(meta.toPath(), json.getBytes(StandardCharsets.UTF_8));
        return new File(dir, key + ".mp3");
    }

    private File save(String url, String title, String reader, int chapter) throws Exception {
        return save(url, new JSONObject().put("url", url).put("title", title).put("reader", reader)
                .put("chapter", chapter).put("readerId", 3).toString(), true);
    }

    /** Labels of the list's text lines (not buttons), in order. */
    static List<String> lines(DownloadsActivity activity) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < activity.list.getChildCount(); i++) {
            View child = activity.list.getChildAt(i);
            if (child instanceof TextView && !(child instanceof Button)) out.add(((TextView) child).getText().toString());
        }
        return out;
    }

    /** The play (0) or delete (1) button of each row, in order. */
    static List<Button> rowButtons(DownloadsActivity activity, int which) {
        List<Button> out = new ArrayList<>();
        for (int i = 0; i < activity.list.getChildCount(); i++) {
            View child = activity.list.getChildAt(i);
            if (child instanceof LinearLayout) out.add((Button) ((LinearLayout) child).getChildAt(which));
        }
        return out;
    }

    static Button saveButton(DownloadsActivity activity) {
        for (int i = 0; i < activity.list.getChildCount(); i++) {
            if (activity.list.getChildAt(i) instanceof Button) return (Button) activity.list.getChildAt(i);
        }
        return null;
    }

    @Test
    public void listsSavedRecitationsSortedWithPlayDisabledUntilConnected() throws Exception {
        DownloadsActivity empty = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
        assertEquals(EMPTY, lines(empty).get(2));

        save("https://server8.mp3quran.net/saad/002.mp3", "Al-Baqarah", "Saad", 2);
        save("https://server11.mp3quran.net/yasser/001.mp3", "Al-Fatiha", "Yasser", 1);
        save("https://server7.mp3quran.net/ali/002.mp3", "Al-Baqarah", "Ali", 2);
        // Skipped: no audio beside it, an untrusted URL, malformed JSON, no url.
        save("https://server7.mp3quran.net/ali/003.mp3", "{\"url\":\"https://server7.mp3quran.net/ali/003.mp3\"}", false);
        save("http://server7.mp3quran.net/ali/004.mp3", "Al-Nisa", "Ali", 4);
        save("https://server7.mp3quran.net/ali/005.mp3", "{\"url\":", true);
        save("https://server7.mp3quran.net/ali/006.mp3", "{\"title\":\"x\"}", true);

        // The service cannot be bound here, so the controller never connects.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AyatMediaService.class));
        DownloadsActivity activity = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("التلاوات المحمّلة", "", "Al-Fatiha · Yasser", "Al-Baqarah · Ali", "Al-Baqarah · Saad"), lines(activity));
        assertEquals(null, activity.browser);
        for (Button play : rowButtons(activity, 0)) assertFalse(play.isEnabled());
        for (Button delete : rowButtons(activity, 1)) assertTrue(delete.isEnabled());
    }

    @Test
    public void playSendsTheSavedItemToThePlayer() throws Exception {
        AyatMediaService service = bindHost(app);
        String url = "https://server11.mp3quran.net/yasser/001.mp3";
        File mp3 = save(url, "Al-Fatiha", "Yasser", 1);
        DownloadsActivity activity = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        // Enabled once the controller is connected.
        Button play = rowButtons(activity, 0).get(0);
        assertTrue(play.isEnabled());
        play.performClick();
        ExoPlayer player = service.player;
        for (int i = 0; i < 200 && !player.isPlaying(); i++) { ShadowLooper.idleMainLooper(); Thread.sleep(10); }
        assertEquals(url, player.getCurrentMediaItem().mediaId);
        assertEquals(Uri.fromFile(mp3), player.getCurrentMediaItem().localConfiguration.uri);
        assertTrue(player.isPlaying());
    }

    @Test
    public void deleteAsksThenRemovesKeepsOrReportsFailure() throws Exception {
        File mp3 = save("https://server11.mp3quran.net/yasser/001.mp3", "Al-Fatiha", "Yasser", 1);
        File json = new File(dir, mp3.getName().replace(".mp3", ".json"));
        DownloadsActivity activity = Robolectric.buildActivity(DownloadsActivity.class).setup().get();

        rowButtons(activity, 1).get(0).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(mp3.isFile() && json.isFile());

        // A directory in place of the audio cannot be deleted while it holds a file.
        rowButtons(activity, 1).get(0).performClick();
        assertTrue(mp3.delete() && new File(mp3, "x").mkdirs());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("تعذّر حذف الملف.", activity.statusView.getText().toString());
        assertTrue(json.isFile());

        assertTrue(new File(mp3, "x").delete() && mp3.delete());
        Files.write(mp3.toPath(), silentMp3());
        activity.refreshList();
        rowButtons(activity, 1).get(0).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(mp3.exists() || json.exists());
        assertEquals(EMPTY, lines(activity).get(2));
    }

    /** Puts an item with url as the player's current one, as the page's "load" leaves it. */
    static void setCurrent(AyatMediaService service, String url) {
        Bundle extras = new Bundle();
        extras.putInt("chapter", 1);
        extras.putInt("readerId", 5);
        service.player.setMediaItem(new MediaItem.Builder().setMediaId(url).setUri(url).setMediaMetadata(
                new MediaMetadata.Builder().setTitle("Al-Fatiha").setArtist("Yasser").setExtras(extras).build()).build());
        ShadowLooper.idleMainLooper();
    }

    static void awaitSave() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) if (thread.getName().equals("ayat-save")) thread.join(20_000);
        ShadowLooper.idleMainLooper();
    }
}
