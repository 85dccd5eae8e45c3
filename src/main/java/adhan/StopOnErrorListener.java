/*
 * Stops the adhan service when its MediaPlayer reports an error, so a failed playback does not
 * keep the service running.
 */
package adhan;

import android.media.MediaPlayer;

import com.mivirex.ayat.prayer.AdhanService;

public final class StopOnErrorListener implements MediaPlayer.OnErrorListener {
    public final AdhanService service;

    public StopOnErrorListener(AdhanService adhanService) {
        this.service = adhanService;
    }

    @Override // android.media.MediaPlayer.OnErrorListener
    public final boolean onError(MediaPlayer mediaPlayer, int i, int i2) {
        this.service.stopSelf();
        // Returning true marks the error as handled, so MediaPlayer does not also call its
        // OnCompletionListener.
        return true;
    }
}
