/*
 * Stops the adhan service when audio focus is lost and ignores focus gains.
 */
package adhan;

import android.media.AudioManager;

import com.mivirex.ayat.prayer.AdhanService;

public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    public final AdhanService service;

    public AudioFocusListener(AdhanService adhanService) {
        this.service = adhanService;
    }

    @Override // android.media.AudioManager.OnAudioFocusChangeListener
    public final void onAudioFocusChange(int i) {
        AdhanService adhanService = this.service;
        // All of AudioManager's focus-loss codes are negative, so even a transient or duck-able
        // loss stops the service.
        if (i < 0) {
            adhanService.stopSelf();
        } else {
            adhanService.getClass();
        }
    }
}
