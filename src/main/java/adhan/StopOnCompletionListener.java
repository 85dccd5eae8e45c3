/*
 * Stops the adhan service when its MediaPlayer reaches the end of playback, so the service ends
 * together with the audio.
 */
package adhan;

import android.media.MediaPlayer;

import com.mivirex.ayat.prayer.AdhanService;

public final class StopOnCompletionListener implements MediaPlayer.OnCompletionListener {
    public final AdhanService service;

    public StopOnCompletionListener(AdhanService adhanService) {
        this.service = adhanService;
    }

    @Override // android.media.MediaPlayer.OnCompletionListener
    public final void onCompletion(MediaPlayer mediaPlayer) {
        this.service.stopSelf();
    }
}
