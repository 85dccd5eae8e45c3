/*
 * Feeds camera motion samples from the stream to a listener, reading up to 100 ms ahead of the
 * playback position in each render call. The listener arrives through handleMessage and is told to
 * reset whenever the renderer is disabled or the position is reset. Each 16-byte sample is parsed
 * into three floats and passed on with its time shifted by the offset from onStreamChanged.
 * lastTimestampUs is shared between render and onPositionReset and decides how far ahead reading
 * goes.
 */
package camera;

import androidx.media3.exoplayer.FormatHolder;

import androidx.media3.common.C;
import androidx.media3.common.Format;

import java.nio.ByteBuffer;

import androidx.media3.common.util.ParsableByteArray;

import androidx.media3.decoder.DecoderInputBuffer;

import androidx.media3.exoplayer.BaseRenderer;
import androidx.media3.exoplayer.RendererCapabilities;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.video.spherical.CameraMotionListener;

public final class CameraMotionRenderer extends BaseRenderer {
    /**
     * Time of the most recently read sample, including samples that are not delivered; it bounds
     * the read-ahead loop in render.
     */
    public long lastTimestampUs;
    public CameraMotionListener listener;
    /**
     * One buffer is reused for every sample and cleared before each read, so sample data never
     * outlives one loop pass.
     */
    public final DecoderInputBuffer inputBuffer = new DecoderInputBuffer(1);
    /**
     * Wraps the input buffer's backing array so the three floats can be read as ints without
     * copying.
     */
    public final ParsableByteArray scratch = new ParsableByteArray();
    public long streamOffsetUs;

    public CameraMotionRenderer() {
        super(C.TRACK_TYPE_CAMERA_MOTION);
    }

    @Override
    public final int supportsFormat(Format format) {
        // Any other MIME type gets all-zero capabilities, so this renderer is chosen only for
        // camera-motion tracks.
        if (!"application/x-camera-motion".equals(format.sampleMimeType)) {
            return RendererCapabilities.create(C.FORMAT_UNSUPPORTED_TYPE, 0, 0, 0);
        }
        return RendererCapabilities.create(C.FORMAT_HANDLED, 0, 0, 0);
    }

    @Override
    public final void handleMessage(int messageType, Object message) {
        // Only message type 8 is handled, and its payload is cast straight to the listener; other
        // types are ignored.
        if (messageType == 8) {
            this.listener = (CameraMotionListener) message;
        }
    }

    @Override
    public final String getName() {
        return "CameraMotionRenderer";
    }

    @Override
    public final boolean isEnded() {
        // There is no internal queue, so the renderer ends as soon as the source has been read to
        // its end.
        return hasReadStreamToEnd();
    }

    @Override
    public final boolean isReady() {
        // Samples are read on demand inside render, so there is never anything to wait for.
        return true;
    }

    @Override
    public final void onDisabled() {
        CameraMotionListener cameraMotionListener = this.listener;
        if (cameraMotionListener != null) {
            cameraMotionListener.onCameraMotionReset();
        }
    }

    @Override
    public final void onPositionReset(long positionUs, boolean joining) {
        // Long.MIN_VALUE makes the read-ahead condition true, so the next render reads forward
        // from the new position.
        this.lastTimestampUs = Long.MIN_VALUE;
        CameraMotionListener cameraMotionListener = this.listener;
        if (cameraMotionListener != null) {
            cameraMotionListener.onCameraMotionReset();
        }
    }

    @Override
    public final void onStreamChanged(Format[] formats, long startPositionUs, long offsetUs,
            MediaSource.MediaPeriodId mediaPeriodId) {
        this.streamOffsetUs = offsetUs;
    }

    @Override
    public final void render(long positionUs, long elapsedRealtimeUs) {
        float[] motion;
        // Reads until the last sample lies at least 100000 us past the position; at position
        // 2,000,000 it keeps reading until a sample at 2,100,000 or later.
        while (!hasReadStreamToEnd() && this.lastTimestampUs < 100000 + positionUs) {
            DecoderInputBuffer decoderInputBuffer = this.inputBuffer;
            decoderInputBuffer.clear();
            FormatHolder formatHolder = getFormatHolder();
            // Any result other than -4 means no sample is available now, so render returns and
            // tries again on the next call.
            if (readSource(formatHolder, decoderInputBuffer, 0) == -4) {
                // A buffer carrying flag 4 stops the loop without updating lastTimestampUs.
                if (decoderInputBuffer.isEndOfStream()) {
                    break;
                }
                long timeUs = decoderInputBuffer.timeUs;
                this.lastTimestampUs = timeUs;
                // Samples before the last reset position still advance lastTimestampUs but are not
                // delivered.
                boolean beforeResetPosition = timeUs < getLastResetPositionUs();
                if (!(this.listener == null || beforeResetPosition)) {
                    decoderInputBuffer.flip();
                    ByteBuffer byteBuffer = decoderInputBuffer.data;
                    // A sample holds a 4-byte header followed by three floats
                    if (byteBuffer.remaining() != 16) {
                        // A sample of any other size is skipped without notifying the listener.
                        motion = null;
                    } else {
                        byte[] array = byteBuffer.array();
                        int limit = byteBuffer.limit();
                        ParsableByteArray parsableByteArray = this.scratch;
                        parsableByteArray.reset(array, limit);
                        // Skips the 4-byte header; arrayOffset is added because the position
                        // indexes the whole backing array.
                        parsableByteArray.setPosition(byteBuffer.arrayOffset() + 4);
                        float[] values = new float[3];
                        for (int index = 0; index < 3; index++) {
                            values[index] = Float.intBitsToFloat(parsableByteArray.readInt());
                        }
                        motion = values;
                    }
                    if (motion != null) {
                        // The time is made relative to the stream; a sample at 5,000,000 with an
                        // offset of 1,000,000 is reported at 4,000,000.
                        this.listener.onCameraMotion(this.lastTimestampUs - this.streamOffsetUs, motion);
                    }
                }
            } else {
                return;
            }
        }
    }
}
