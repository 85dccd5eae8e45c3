/*
 * Test host for AyatMediaService under Robolectric: the host's part of binding, a connected
 * controller, a short silent MP3 cached for a recitation URL, and running the player's clock.
 */
package com.mivirex.ayat.audio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.media3.session.MediaController;
import androidx.media3.session.MediaSessionService;
import androidx.media3.session.SessionToken;

import app.audio.AudioFiles;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

public final class MediaTestHost {
    /** Creates the service and registers its binder for the session-service intent. */
    public static AyatMediaService bind() {
        Application app = RuntimeEnvironment.getApplication();
        AyatMediaService service = Robolectric.buildService(AyatMediaService.class).create().get();
        ComponentName component = new ComponentName(app, AyatMediaService.class);
        Intent intent = new Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(component);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, service.onBind(intent));
        return service;
    }

    /** Connects a controller to the bound service. */
    public static MediaController connect(Context context) throws Exception {
        SessionToken token = new SessionToken(context, new ComponentName(context, AyatMediaService.class));
        ListenableFuture<MediaController> future = new MediaController.Builder(context, token).buildAsync();
        ShadowLooper.idleMainLooper();
        return future.get();
    }

    /** Caches about one second of silent MPEG-1 Layer III (40 mono frames at 128 kb/s) for url. */
    public static File cache(Context context, String url, int chapter) throws Exception {
        byte[] mp3 = new byte[40 * 417];
        for (int frame = 0; frame < 40; frame++) {
            mp3[frame * 417] = (byte) 0xFF;
            mp3[frame * 417 + 1] = (byte) 0xFB;
            mp3[frame * 417 + 2] = (byte) 0x90;
            mp3[frame * 417 + 3] = (byte) 0xC0;
        }
        File dir = AudioFiles.getAudioDirectory(context);
        dir.mkdirs();
        String key = AudioFiles.sha256Hex(url);
        Files.write(new File(dir, key + ".json").toPath(), json("url", url, "chapter", chapter).toString().getBytes(StandardCharsets.UTF_8));
        return Files.write(new File(dir, key + ".mp3").toPath(), mp3).toFile();
    }

    /** Runs the main looper in 50 ms steps (with real pauses for the loader) until done holds. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.nanoTime() + 20_000_000_000L; !done.getAsBoolean() && System.nanoTime() < end;) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(3);
        }
        ShadowLooper.idleMainLooper();
    }

    /** A JSON object of the given keys and values, e.g. a page message. */
    public static JSONObject json(Object... keysAndValues) throws Exception {
        JSONObject json = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) json.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return json;
    }

    /** Destroys a running service, which releases its session and player and resets its flags. */
    public static void release() {
        if (AyatMediaService.instance != null) AyatMediaService.instance.onDestroy();
    }
}
