/*
 * Runs the app's background audio: onCreate builds one player and a media session around it and
 * publishes them through static fields, and onDestroy releases them step by step. onStartCommand
 * handles the reminder action by picking a reader and chapter from a bundled asset list and
 * passing a play command to PlaybackUtils; every other start goes to the base class. The static
 * reminderActive and reminderMode flags are shared by the reminder start, the notification
 * callback e and buildStateJson. While a reminder plays, its own foreground notification (id 854)
 * takes the place of the session notification (id 1001).
 */
package com.mivirex.ayat.audio;

import A.d_2;
import A.h_2;

import D.n_2;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioTrack;
import android.media.Spatializer;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.Surface;

import com.mivirex.ayat.nativeapp.HybridActivity;

import j.J_2;
import j.K;
import j.M_2;
import j.b0_2;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ThreadLocalRandom;

import m.b_2;
import m.u_2;

import m0.A_2;
import m0.W0;
import m0.m0_2;
import m0.n0_2;
import m0.p1;
import m0.s0_2;
import m0.t0_2;
import m0.z0_2;

import o.j_2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import q.D_2;
import q.V_2;
import q.c_2;
import q.e0_2;
import q.o_2;
import q.x_2;

import s0.I_2;
import s0.c0_2;

import v.g_2;

import w0.z_2;

import x.m_2;

import app.audio.f_2;

import app.audio.PlaybackListener;
import adhan.NotificationHelper;
import app.quran.PlaybackUtils;
import titles.VerseTitles;
import app.widget.ReferenceWidgetProvider;

public final class AyatMediaService extends W0 {
    /**
     * Set in onCreate and cleared in onDestroy, so it is null whenever no service is alive.
     */
    public static AyatMediaService instance;

    public x_2 player;
    public z0_2 mediaSession;
    /**
     * Holds the same object as player while the service runs. buildStateJson compares a state
     * against it to tell whether that state belongs to this service's player.
     */
    public static x_2 activePlayer;
    /**
     * True only while the reminder's foreground notification is shown. stopReminderForeground
     * clears it, and a second reminder start while it is true stops playback instead.
     */
    public static boolean reminderActive;
    // True once a reminder recitation has been started on the player.
    public static boolean reminderMode;

    /** Describes the player's current item and playback state as JSON. */
    public static JSONObject buildStateJson(b0_2 state) {
        // Returns an empty object when there is no state or no current item, so callers must allow
        // for every key being absent.
        JSONObject info = new JSONObject();
        if (state == null) return info;
        J_2 item = state.I();
        if (item == null) return info;
        try {
            M_2 mi = item.d;
            Bundle extras = mi.I;
            info.put("url", item.a);
            info.put("title", mi.a);
            info.put("reader", mi.b);
            info.put("artwork", mi.m_3 == null ? "" : mi.m_3.toString());
            // Falls back to 0 when the item has no extras; getInt also gives 0 when the key is
            // absent.
            info.put("chapter", extras == null ? 0 : extras.getInt("chapter"));
            info.put("readerId", extras == null ? 0 : extras.getInt("readerId"));
            info.put("position", state.D());
            // Clamped so a negative duration never reaches the JSON; for example, -5 becomes 0.
            info.put("duration", Math.max(0, state.u()));
            int playbackState = state.f();
            // Counts as playing only when t() is true and the state is neither 1 nor 4; state 4 is
            // the same value reported as ended two lines below.
            info.put("playing", state.t() && playbackState != 4 && playbackState != 1);
            info.put("reminderTrack", state == activePlayer && reminderMode);
            info.put("ended", playbackState == 4);
            info.put("repeat", state.e() == 1);
            // Empty string when l() returns null, otherwise the text from its b().
            info.put("error", state.l() != null ? state.l().b() : "");
        } catch (JSONException ignored) {}
        return info;
    }

    // A reminder recitation keeps its own notification, so the session's one is not updated.
    @Override
    public void e(z0_2 controller, boolean startPlayback) {
        if (reminderMode) return;
        // Without playback and without a required foreground start, drop the session notification.
        x_2 current = player;
        // For example, a paused player with startPlayback false has its notification removed. The
        // id 1001 is also cancelled, so a notification left behind after leaving the foreground
        // goes away too.
        if (current == null || (!current.t() && !startPlayback)) {
            stopForeground(STOP_FOREGROUND_REMOVE);
            getSystemService(NotificationManager.class).cancel(1001);
            return;
        }
        s0_2 loader = c();
        // Each early exit below calls loader.b(true) and skips building a notification.
        if (!loader.a.d(controller)) {
            loader.b(true);
            return;
        }
        A_2 webSession = loader.a(controller);
        if (webSession == null || webSession.v().p() || webSession.f() == 1) {
            loader.b(true);
            return;
        }

        // Every call takes a new id from loader.h, and the callback below is built with it, so
        // each request carries a different number.
        int requestId = ++loader.h;
        z_2 loadFuture = (z_2) loader.g.get(controller);
        A_2 loadResult;
        // Only a future that has already completed is read, and this call never waits on one. A
        // pending or failed load falls back to c0_2.k, just as a missing one does.
        if (loadFuture != null && loadFuture.isDone()) {
            try {
                loadResult = (A_2) f_2.f(loadFuture);
            } catch (ExecutionException ignored) {
                loadResult = null;
            }
        } else {
            loadResult = null;
        }
        I_2 placeholders;
        if (loadResult != null) {
            loadResult.N();
            m0.z_2 connection = loadResult.c;
            if (connection.g()) {
                placeholders = connection.K();
            } else {
                placeholders = c0_2.k;
            }
        } else {
            placeholders = c0_2.k;
        }
        m0_2 callback = new m0_2(loader, requestId, controller);
        // The handler is built on the controller player's field s, so n0_2 runs through that
        // handler rather than on the calling thread.
        Handler handler = new Handler(((x_2) controller.a()).s);
        m.z_2.H(handler, new n0_2(loader, controller, placeholders, callback,
                startPlayback, 0));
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
                NotificationHelper.build(this, false));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        n_2 params = new n_2();
        synchronized (params) {
            // Set under params' own lock before params is passed to the media source factory.
            params.g = 8;
        }
        o_2 builder = new o_2(this);
        m_2 mediaSourceFactory = new m_2(this, params);
        // Checked before each builder change; t is set to true just before the player is built
        // from the builder.
        b_2.i(!builder.t);
        builder.d = new q.m_2(0, mediaSourceFactory);
        b_2.i(!builder.t);
        builder.t = true;
        player = new x_2(builder);
        activePlayer = player;
        player.n0(new j.f_2(1, 0, 1, 1, 0), true);
        player.x0();
        if (!player.c0) player.A.b(true);
        player.x0();
        player.C.a(true);
        player.D.a(true);

        // Tapping the session opens HybridActivity on the "tarteel" section. Because of
        // FLAG_UPDATE_CURRENT, an existing pending intent with request code 801 gets these extras.
        Intent intent = new Intent(this, HybridActivity.class).putExtra("section", "tarteel");
        PendingIntent content = PendingIntent.getActivity(this, 801, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // m.z_2.a is the value onDestroy uses as the SDK level; the extra check on content runs
        // only on level 31 and above.
        if (m.z_2.a >= 31) {
            b_2.d(t0_2.a(content));
        }
        mediaSession = new z0_2(this, player, content, c0_2.k, new g_2(this),
                                Bundle.EMPTY, Bundle.EMPTY, new D.m_2(new j_2(this)));
        // The listener is added only after the session exists.
        player.l_3.a(new PlaybackListener(this));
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
        if (mediaSession != null) {
            try {
                synchronized (z0_2.b) {
                    // The session is removed from the static registry under z0_2.b's lock before
                    // q() runs. Exceptions are swallowed so the player release below still runs.
                    z0_2.c.remove(mediaSession.a.i);
                }
                mediaSession.a.q();
            } catch (Exception ignored) {}
        }
        // Release the player and the resources it holds.
        x_2 current = player;
        if (current != null) {
            // Logs a release line that names the player by its identity hash and includes K.b,
            // read under K's lock.
            StringBuilder message = new StringBuilder("Release ")
                    .append(Integer.toHexString(System.identityHashCode(current)))
                    .append(" [AndroidXMedia3/1.4.1] [")
                    .append(m.z_2.e).append("] [");
            String registeredModules;
            synchronized (K.class) {
                registeredModules = K.b;
            }
            b_2.r("ExoPlayerImpl", message.append(registeredModules).append("]").toString());
            current.x0();
            int sdkInt = m.z_2.a;
            if (sdkInt < 21) {
                AudioTrack audioTrack = current.P;
                if (audioTrack != null) {
                    audioTrack.release();
                    current.P = null;
                }
            }
            current.A.b(false);
            e0_2 wakeLockManager = current.C;
            // Each lock manager is switched off before the lock it holds is released.
            wakeLockManager.d = false;
            PowerManager.WakeLock wakeLock = (PowerManager.WakeLock) wakeLockManager.e;
            if (wakeLock != null) {
                wakeLock.release();
            }
            e0_2 wifiLockManager = current.D;
            wifiLockManager.d = false;
            WifiManager.WifiLock wifiLock = (WifiManager.WifiLock) wifiLockManager.e;
            if (wifiLock != null) {
                wifiLock.release();
            }
            c_2 audioFocusManager = current.B;
            audioFocusManager.c = null;
            audioFocusManager.a();
            audioFocusManager.c(0);
            D_2 internalPlayer = current.k;
            boolean released;
            synchronized (internalPlayer) {
                // The internal player is sent a release only if it is not already released and its
                // thread is alive. Otherwise it counts as released.
                if (!internalPlayer.F && internalPlayer.p.getThread().isAlive()) {
                    internalPlayer.n.e(7);
                    internalPlayer.j0(new q.m_2(1, internalPlayer), internalPlayer.A);
                    released = internalPlayer.F;
                } else {
                    released = true;
                }
            }
            // When the release did not complete, one more event is sent through l_3 before l_3.d()
            // is called.
            if (!released) {
                current.l_3.e(10, new p1(3));
            }
            current.l_3.d();
            current.i.a.removeCallbacksAndMessages(null);
            d_2 bandwidthMeter = current.t;
            r.d_2 analyticsCollector = current.r;
            CopyOnWriteArrayList listeners = (CopyOnWriteArrayList) ((h_2) bandwidthMeter).b.g;
            // Removing entries while iterating is allowed here, because a CopyOnWriteArrayList
            // iterator walks a snapshot. Entries for the analytics collector are marked with c =
            // true and then removed.
            for (A.c_2 entry : (CopyOnWriteArrayList<A.c_2>) listeners) {
                if (entry.b == analyticsCollector) {
                    entry.c = true;
                    listeners.remove(entry);
                }
            }
            V_2 playbackInfo = current.g0;
            if (playbackInfo.p) {
                current.g0 = playbackInfo.a();
            }
            // g0 is replaced in steps: first g(1), then b(...) on that result, and then its q is
            // copied from s and r is zeroed.
            V_2 idleInfo = current.g0.g(1);
            current.g0 = idleInfo;
            V_2 resetInfo = idleInfo.b(idleInfo.b);
            current.g0 = resetInfo;
            resetInfo.q = resetInfo.s;
            current.g0.r = 0L;
            r.d_2 collector = current.r;
            u_2 collectorHandler = collector.n;
            b_2.j(collectorHandler);
            collectorHandler.c(new B.b_2(5, collector));
            z.o_2 trackSelector = (z.o_2) current.h;
            Object lock = trackSelector.c;
            synchronized (lock) {
                // The Spatializer API exists only from API level 32, so its listener is removed
                // only there, under the track selector's lock.
                if (sdkInt >= 32) {
                    t.A_2 spatializer = trackSelector.h;
                    if (spatializer != null) {
                        z.j_2 stateListener = (z.j_2) spatializer.d;
                        if (stateListener != null && (Handler) spatializer.c != null) {
                            ((Spatializer) spatializer.b).removeOnSpatializerStateChangedListener(stateListener);
                            ((Handler) spatializer.c).removeCallbacksAndMessages(null);
                            spatializer.c = null;
                            spatializer.d = null;
                        }
                    }
                }
            }
            trackSelector.a = null;
            trackSelector.b = null;
            Surface surface = current.R;
            if (surface != null) {
                surface.release();
                current.R = null;
            }
            current.Y = l.c_2.c;
            // Set last. onCreate tests !player.c0 before calling A.b(true).
            current.c0 = true;
        }
        // The widget is refreshed with 2 after the player is released.
        ReferenceWidgetProvider.update(this, 2);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the reminder action takes this path. A null intent goes to the base class.
        if (intent != null && "com.mivirex.ayat.REMINDER_PLAY".equals(intent.getAction())) {
            if (reminderActive) {
                // A second reminder start while one is active works as a toggle: d() is called on
                // the player and the reminder foreground is dropped.
                player.d(); stopReminderForeground(); return START_NOT_STICKY;
            }
            reminderActive = true;
            reminderMode = true;
            player.c(0);
            // The session notification is cancelled, and the service goes into the foreground
            // before the asset is read, so it stays in the foreground while the reader is chosen.
            getSystemService(NotificationManager.class)
                    .cancel(1001);
            startForeground(854,
                    NotificationHelper.build(this, true));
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
                    // isAvailable. A missing folder_url gives an empty prefix.
                    if (PlaybackUtils.isAvailable(folder + "112.mp3")) eligible.add(candidate);
                }
                // With no eligible reader, the reminder foreground is dropped and nothing plays.
                if (eligible.isEmpty()) {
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
