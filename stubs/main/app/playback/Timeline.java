/*
 * Stand-in for media3's VideoFrameReleaseControl.FrameReleaseInfo under the name the
 * library-derived PlaybackController gives it.
 */
package app.playback;

public final class Timeline {
}
