/*
 * Stand-in for media3 DefaultTrackSelector's VideoTrackInfo, which the library keeps private:
 * k isWithinMaxConstraints, n isWithinRendererCapabilities, l the selector's parameters, p the
 * bitrate, q_3 the pixel count, and c its compareNonQualityPreferences.
 */
package app.keys;

import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

public abstract class n_2 {
	public boolean k, n;
	public DefaultTrackSelector.Parameters l;
	public int p, q_3;

	public static int c(n_2 info1, n_2 info2) {
		throw new UnsupportedOperationException();
	}
}
