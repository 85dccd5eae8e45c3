/*
 * Plays the call to prayer when the prayer alarm starts it: posts the prayer's alert as its
 * foreground notification, takes transient audio focus and plays the bundled tone with
 * MediaPlayer. The adhan.*Listener classes start playback once prepared and stop the service at
 * completion, on an error or when audio focus is lost; the alert stays after the service ends.
 */
package com.mivirex.ayat.prayer;

import adhan.AudioFocusListener;
import adhan.NotificationHelper;
import adhan.Prayer;
import adhan.StartOnPreparedListener;
import adhan.StopOnCompletionListener;
import adhan.StopOnErrorListener;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;

import com.mivirex.ayat.R;

import java.io.IOException;

public final class AdhanService extends Service {
    private MediaPlayer player;
    private AudioFocusRequest focusRequest;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Prayer prayer = Prayer.valueOf(intent.getStringExtra("prayer"));
        NotificationChannel channel = new NotificationChannel("ayat-adhan", "الأذان", NotificationManager.IMPORTANCE_HIGH);
        // The call itself is the sound, so the alert is silent.
        channel.setSound(null, null);
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
        startForeground(858, NotificationHelper.createBuilder(this, "ayat-adhan")
                .setContentTitle(prayer.vocalizedLabel)
                .setContentText("حان الآن وقت الصلاة")
                .build());

        release();
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(attributes)
                .setOnAudioFocusChangeListener(new AudioFocusListener(this))
                .build();
        if (getSystemService(AudioManager.class).requestAudioFocus(focusRequest) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            stopSelf();
            return START_NOT_STICKY;
        }
        player = new MediaPlayer();
        player.setAudioAttributes(attributes);
        player.setOnPreparedListener(new StartOnPreparedListener());
        player.setOnCompletionListener(new StopOnCompletionListener(this));
        player.setOnErrorListener(new StopOnErrorListener(this));
        try {
            player.setDataSource(this, Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.adhan));
            player.prepareAsync();
        } catch (IOException e) {
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        if (focusRequest != null) {
            getSystemService(AudioManager.class).abandonAudioFocusRequest(focusRequest);
            focusRequest = null;
        }
    }

    @Override
    public void onDestroy() {
        release();
        stopForeground(STOP_FOREGROUND_DETACH);
        super.onDestroy();
    }
}
