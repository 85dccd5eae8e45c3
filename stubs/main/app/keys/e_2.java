/*
 * Stand-in for media3 DefaultTrackSelector's AudioTrackInfo, which the library keeps private; c is
 * its compareTo.
 */
package app.keys;

public abstract class e_2 {
	public abstract int c(e_2 other);
}
