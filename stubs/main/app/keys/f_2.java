/*
 * Stand-in for media3 DefaultTrackSelector's ImageTrackInfo, which the library keeps private; l is
 * its pixel count.
 */
package app.keys;

public abstract class f_2 {
	public int l;
}
