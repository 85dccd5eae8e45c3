/*
 * Runs the app's background audio: onCreate builds one player and a media session around it and
 * publishes them through static fields, and onDestroy releases them step by step. onStartCommand
 * handles the reminder action by picking a reader and chapter from a bundled asset list and
 * passing a play command to PlaybackUtils; every other start goes to the base class. The static
 * reminderActive and reminderMode flags are shared by the reminder start, the notification
 * callback onUpdateNotification and buildStateJson. While a reminder plays, its own foreground notification (id 854)
 * takes the place of the session notification (id 1001).
 */
package com.mivirex.ayat.audio;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.mivirex.ayat.nativeapp.HybridActivity;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Player;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.mp3.Mp3Extractor;

import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.ThreadLocalRandom;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.audio.PlaybackListener;
import adhan.NotificationHelper;
import app.quran.PlaybackUtils;
import titles.VerseTitles;
import app.widget.ReferenceWidgetProvider;

public final class AyatMediaService extends MediaSessionService {
    /**
     * Set in onCreate and cleared in onDestroy, so it is null whenever no service is alive.
     */
    public static AyatMediaService instance;

    public ExoPlayer player;
    public MediaSession mediaSession;
    /**
     * Holds the same object as player while the service runs. buildStateJson compares a state
     * against it to tell whether that state belongs to this service's player.
     */
    public static ExoPlayer activePlayer;
    /**
     * True only while the reminder's foreground notification is shown. stopReminderForeground
     * clears it, and a second reminder start while it is true stops playback instead.
     */
    public static boolean reminderActive;
    // True once a reminder recitation has been started on the player.
    public static boolean reminderMode;

    /** Describes the player's current item and playback state as JSON. */
    public static JSONObject buildStateJson(Player state) {
        // Returns an empty object when there is no state or no current item, so callers must allow
        // for every key being absent.
        JSONObject info = new JSONObject();
        if (state == null) return info;
        MediaItem item = state.getCurrentMediaItem();
        if (item == null) return info;
        try {
            MediaMetadata metadata = item.mediaMetadata;
            Bundle extras = metadata.extras;
            info.put("url", item.mediaId);
            info.put("title", metadata.title);
            info.put("reader", metadata.artist);
            info.put("artwork", metadata.artworkUri == null ? "" : metadata.artworkUri.toString());
            // Falls back to 0 when the item has no extras; getInt also gives 0 when the key is
            // absent.
            info.put("chapter", extras == null ? 0 : extras.getInt("chapter"));
            info.put("readerId", extras == null ? 0 : extras.getInt("readerId"));
            info.put("position", state.getCurrentPosition());
            // Clamped so a negative duration never reaches the JSON; for example, -5 becomes 0.
            info.put("duration", Math.max(0, state.getDuration()));
            int playbackState = state.getPlaybackState();
            // Playing needs getPlayWhenReady() and a state other than STATE_IDLE and STATE_ENDED; STATE_ENDED is
            // the same value reported as ended two lines below.
            info.put("playing", state.getPlayWhenReady() && playbackState != Player.STATE_ENDED && playbackState != Player.STATE_IDLE);
            info.put("reminderTrack", state == activePlayer && reminderMode);
            info.put("ended", playbackState == Player.STATE_ENDED);
            info.put("repeat", state.getRepeatMode() == Player.REPEAT_MODE_ONE);
            // Empty string when there is no player error, otherwise its error code name.
            info.put("error", state.getPlayerError() != null ? state.getPlayerError().getErrorCodeName() : "");
        } catch (JSONException ignored) {}
        return info;
    }

    // A reminder recitation keeps its own notification, so the session's one is not updated.
    @Override
    public void onUpdateNotification(MediaSession session, boolean startPlayback) {
        if (reminderMode) return;
        // Without playback and without a required foreground start, drop the session notification.
        // For example, a paused player with startPlayback false has its notification removed. The
        // id 1001 is also cancelled, so a notification left behind after leaving the foreground
        // goes away too.
        if (player == null || (!player.getPlayWhenReady() && !startPlayback)) {
            stopForeground(STOP_FOREGROUND_REMOVE);
            getSystemService(NotificationManager.class).cancel(1001);
            return;
        }
        super.onUpdateNotification(session, startPlayback);
    }

    @Override
    public MediaSession onGetSession(MediaSession.ControllerInfo controllerInfo) {
        return mediaSession;
    }

    /**
     * Does nothing unless a reminder is in the foreground. The service leaves the foreground with
     * DETACH, then id 854 is posted again, built with false, replacing the foreground notification
     * under the same id.
     */
    public void stopReminderForeground() {
        if (!reminderActive) return;
        reminderActive = false;
        stopForeground(STOP_FOREGROUND_DETACH);
        getSystemService(NotificationManager.class).notify(
                854,
                NotificationHelper.buildDhikrNotification(this, false));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The MP3 extractor flag is set before the extractors factory goes to DefaultMediaSourceFactory.
        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory()
                .setMp3ExtractorFlags(Mp3Extractor.FLAG_DISABLE_ID3_METADATA);
        player = new ExoPlayer.Builder(this)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(this, extractorsFactory)).build();
        activePlayer = player;
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH).build(), true);
        player.setHandleAudioBecomingNoisy(true);
        player.setWakeMode(C.WAKE_MODE_NETWORK);

        // Tapping the session opens HybridActivity on the "tarteel" section. Because of
        // FLAG_UPDATE_CURRENT, an existing pending intent with request code 801 gets these extras.
        Intent intent = new Intent(this, HybridActivity.class).putExtra("section", "tarteel");
        PendingIntent content = PendingIntent.getActivity(this, 801, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        mediaSession = new MediaSession.Builder(this, player).setSessionActivity(content).build();
        // The listener is added only after the session exists.
        player.addListener(new PlaybackListener(this));
    }

    @Override
    public void onDestroy() {
        // The reminder notification is detached and the static flags are reset before anything is
        // released.
        stopReminderForeground();
        reminderMode = false;
        instance = null;
        activePlayer = null;
        // Unregister and release the media session.
        if (mediaSession != null) mediaSession.release();
        // Release the player and the resources it holds.
        if (player != null) player.release();
        // The widget is refreshed with 2 after the player is released.
        ReferenceWidgetProvider.updateWidgetsOfType(this, 2);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the reminder action takes this path. A null intent goes to the base class.
        if (intent != null && "com.mivirex.ayat.REMINDER_PLAY".equals(intent.getAction())) {
            if (reminderActive) {
                // A second reminder start while one is active works as a toggle: the player is
                // stopped and the reminder foreground is dropped.
                player.stop(); stopReminderForeground(); return START_NOT_STICKY;
            }
            reminderActive = true;
            // Restored when nothing is started, so a failed start leaves the mode as it was.
            boolean previousMode = reminderMode;
            reminderMode = true;
            player.setRepeatMode(Player.REPEAT_MODE_OFF);
            // The session notification is cancelled, and the service goes into the foreground
            // before the asset is read, so it stays in the foreground while the reader is chosen.
            getSystemService(NotificationManager.class)
                    .cancel(1001);
            startForeground(854,
                    NotificationHelper.buildDhikrNotification(this, true));
            try (java.io.InputStream json = getAssets().open("reminder-readers.json")) {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(json, StandardCharsets.UTF_8));
                StringBuilder jsonText = new StringBuilder();
                // readLine strips line breaks and the lines are joined with nothing between them,
                // which still gives valid JSON text.
                for (String line; (line = reader.readLine()) != null;) jsonText.append(line);
                JSONArray readers = new JSONArray(jsonText.toString());
                ArrayList<JSONObject> eligible = new ArrayList<>();
                for (int i = 0; i < readers.length(); i++) {
                    JSONObject candidate = readers.getJSONObject(i);
                    String folder = candidate.optString("folder_url");
                    // A reader is eligible only if "112.mp3" under its folder_url passes
                    // isTrustedMp3Url. A missing folder_url gives an empty prefix.
                    if (PlaybackUtils.isTrustedMp3Url(folder + "112.mp3")) eligible.add(candidate);
                }
                // With no eligible reader, the reminder foreground is dropped and nothing plays.
                if (eligible.isEmpty()) {
                    reminderMode = previousMode;
                    stopReminderForeground();
                    return START_NOT_STICKY;
                }
                SharedPreferences prefs = getSharedPreferences("reminder_recitation", MODE_PRIVATE);
                int lastReader = prefs.getInt("reader", 0);
                // The last reader is removed only when another one remains. For example, with
                // eligible ids [3, 7] and a last reader of 3, reader 7 is chosen. A single
                // eligible reader may repeat.
                if (eligible.size() > 1) eligible.removeIf(c -> c.optInt("id") == lastReader);
                ThreadLocalRandom random = ThreadLocalRandom.current();
                JSONObject chosenReader = eligible.get(random.nextInt(eligible.size()));
                int lastChapter = prefs.getInt("chapter", 0);
                // nextInt(1, 115) yields 1 to 114 inclusive. The loop rerolls any repeat of the
                // last chapter, and the default of 0 never matches.
                int chapter = random.nextInt(1, 115);
                while (chapter == lastChapter) chapter = random.nextInt(1, 115);
                // Zero-padded to three digits: chapter 7 gives "007.mp3" and 114 gives "114.mp3".
                String audioFile = String.format(java.util.Locale.ROOT, "%03d.mp3", chapter);
                PlaybackUtils.handleCommand(this, player, new JSONObject().put("type", "play")
                        .put("fromReminder", true)
                        .put("url", chosenReader.getString("folder_url") + audioFile)
                        .put("reader", chosenReader.getString("name"))
                        .put("readerId", chosenReader.getInt("id"))
                        .put("chapter", chapter).put("title", VerseTitles.title(this, chapter)));
                // The choice is saved only after handleCommand returns. If it throws, the earlier
                // reader and chapter stay stored.
                prefs.edit().putInt("reader", chosenReader.getInt("id")).putInt("chapter", chapter)
                        .apply();
            } catch (Exception error) {
                // Any failure, including asset, JSON or playback errors, is logged and the
                // reminder foreground is dropped.
                android.util.Log.w("AyatRecitation", "Could not start reminder playback", error);
                reminderMode = previousMode;
                stopReminderForeground();
            }
            return START_NOT_STICKY;
        }
        // Other starts use the base class handling and return START_STICKY. The reminder path
        // returns START_NOT_STICKY.
        super.onStartCommand(intent, flags, startId);
        return START_STICKY;
    }
}
