/*
 * Stand-in for media3 Cea708Decoder's Cea708CueInfo, which the library keeps private; b is its
 * priority.
 */
package b0;

public abstract class d_2 {
	public int b;
}
