/*
 * Stand-in for media3 DefaultTrackSelector's TextTrackInfo, which the library keeps private; c is
 * its compareTo.
 */
package app.keys;

public abstract class k_2 {
	public abstract int c(k_2 other);
}
