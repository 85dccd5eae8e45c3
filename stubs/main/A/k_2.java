/*
 * Stand-in for media3's WavHeaderReader.ChunkHeader (the id a and size b of a RIFF chunk, peeked
 * from the input by a), which the library keeps private. Only what AudioFiles' WAV checks use.
 */
package A;

import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.extractor.ExtractorInput;

import java.io.IOException;

public final class k_2 {
    public final int a;
    public final long b;

    private k_2(int a, long b) {
        this.a = a;
        this.b = b;
    }

    /** Peeks the 8-byte header (big-endian id, little-endian unsigned size) at the peek position. */
    public static k_2 a(ExtractorInput input, ParsableByteArray scratch) throws IOException {
        input.peekFully(scratch.getData(), 0, 8);
        scratch.setPosition(0);
        int id = scratch.readInt();
        long size = scratch.readLittleEndianUnsignedInt();
        return new k_2(id, size);
    }
}
