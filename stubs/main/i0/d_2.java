/*
 * Stand-in for media3 WebvttCueParser's Element, which the library keeps private; a is its start
 * tag, whose b is the tag's position.
 */
package i0;

public abstract class d_2 {
	public StartTag a;

	public abstract static class StartTag {
		public int b;
	}
}
