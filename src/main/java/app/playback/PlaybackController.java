/*
 * Keeps the queued media and seek state that a playback handler works from: two ObjectStack
 * queues, a LongRingBuffer of timestamps, a Timeline, and the current and next VideoSize, all held
 * in public fields. The constructor builds the timestamp buffer by hand. reset() clears the
 * timestamps and the pending seek, then reduces both queues to their last entry.
 */
package app.playback;

import buffers.ObjectStack;
import collections.LongRingBuffer;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.video.VideoFrameReleaseControl;
import androidx.media3.common.util.Assertions;

public final class PlaybackController {
    public final VideoFrameReleaseControl clock;
    public final PlaybackHandler handler;

    public final ObjectStack mainQueue;
    public final ObjectStack pendingQueue;
    public final LongRingBuffer timestamps;
    public final Timeline timeline;

    public long lastPositionUs;
    public long pendingSeekUs;
    public VideoSize currentMedia;
    public VideoSize nextMedia;

    public PlaybackController(VideoFrameReleaseControl clock, PlaybackHandler handler) {
        this.clock = clock;
        this.handler = handler;

        timeline = new Timeline();
        mainQueue = new ObjectStack();
        pendingQueue = new ObjectStack();
        // The buffer is created empty and then given its head, size, backing array and mask
        // directly; with capacity 16 the mask is 15.
        LongRingBuffer buffer = new LongRingBuffer(0, 0);
        // The capacity must be a power of two so that capacity - 1 works as an index mask.
        int capacity = 16;
        if (Integer.bitCount(16) != 1) {
            capacity = Integer.highestOneBit(15) << 1;
        }
        buffer.head = 0;
        buffer.size = 0;
        buffer.elements = new long[capacity];
        buffer.mask = capacity - 1;
        timestamps = buffer;
        nextMedia = VideoSize.UNKNOWN;
        pendingSeekUs = -9223372036854775807L;
    }

    public final void reset() {
        timestamps.head = 0;
        timestamps.size = 0;
        pendingSeekUs = -9223372036854775807L;

        // Only the last entry survives. removeFirst runs until one entry remains, and that entry
        // is taken out and re-added with 0L as its first argument, so a pending queue of A, B, C
        // keeps only C.
        if (pendingQueue.size() > 0) {
            Assertions.checkArgument(pendingQueue.size() > 0);
            while (pendingQueue.size() > 1) {
                pendingQueue.removeFirst();
            }

            Object obj = pendingQueue.removeFirst();
            pendingQueue.add(0L, (Long) obj);
        }

        // The main queue's last entry becomes currentMedia only when none is set; otherwise the
        // whole main queue is discarded.
        if (currentMedia == null) {
            if (mainQueue.size() > 0) {
                Assertions.checkArgument(mainQueue.size() > 0);
                while (mainQueue.size() > 1) {
                    mainQueue.removeFirst();
                }

                Object obj = mainQueue.removeFirst();
                currentMedia = (VideoSize) obj;
            }
        } else {
            mainQueue.clear();
        }
    }
}
