/*
 * Stand-in for media3's VideoFrameRenderControl.FrameRenderer (the receiver of rendered and dropped
 * frames), which the library keeps package-private.
 */
package app.playback;

public interface PlaybackHandler {
}
