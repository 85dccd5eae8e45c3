/*
 * Keeps the queued media and seek state that a playback handler works from: two TimedValueQueue
 * queues, a LongArrayQueue of timestamps, a FrameReleaseInfo, and the current and next VideoSize,
 * all held in public fields. reset() clears the timestamps and the pending seek, then reduces both
 * queues to their last entry.
 */
package app.playback;

import androidx.media3.common.VideoSize;
import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.LongArrayQueue;
import androidx.media3.common.util.TimedValueQueue;
import androidx.media3.exoplayer.video.VideoFrameReleaseControl;

public final class PlaybackController {
    public final VideoFrameReleaseControl clock;
    public final PlaybackHandler handler;

    public final TimedValueQueue mainQueue;
    public final TimedValueQueue pendingQueue;
    public final LongArrayQueue timestamps;
    public final VideoFrameReleaseControl.FrameReleaseInfo timeline;

    public long lastPositionUs;
    public long pendingSeekUs;
    public VideoSize currentMedia;
    public VideoSize nextMedia;

    public PlaybackController(VideoFrameReleaseControl clock, PlaybackHandler handler) {
        this.clock = clock;
        this.handler = handler;

        timeline = new VideoFrameReleaseControl.FrameReleaseInfo();
        mainQueue = new TimedValueQueue();
        pendingQueue = new TimedValueQueue();
        timestamps = new LongArrayQueue();
        nextMedia = VideoSize.UNKNOWN;
        pendingSeekUs = -9223372036854775807L;
    }

    public final void reset() {
        timestamps.clear();
        pendingSeekUs = -9223372036854775807L;

        // Only the last entry survives. pollFirst runs until one entry remains, and that entry
        // is taken out and re-added with 0L as its first argument, so a pending queue of A, B, C
        // keeps only C.
        if (pendingQueue.size() > 0) {
            Assertions.checkArgument(pendingQueue.size() > 0);
            while (pendingQueue.size() > 1) {
                pendingQueue.pollFirst();
            }

            Object obj = pendingQueue.pollFirst();
            pendingQueue.add(0L, (Long) obj);
        }

        // The main queue's last entry becomes currentMedia only when none is set; otherwise the
        // whole main queue is discarded.
        if (currentMedia == null) {
            if (mainQueue.size() > 0) {
                Assertions.checkArgument(mainQueue.size() > 0);
                while (mainQueue.size() > 1) {
                    mainQueue.pollFirst();
                }

                Object obj = mainQueue.pollFirst();
                currentMedia = (VideoSize) obj;
            }
        } else {
            mainQueue.clear();
        }
    }
}
