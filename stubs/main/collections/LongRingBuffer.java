/*
 * Stand-in for media3's LongArrayQueue as the library-derived PlaybackController builds it: a ring
 * buffer of longs whose fields it sets directly.
 */
package collections;

public final class LongRingBuffer {
    public int head;
    public int size;
    public long[] elements;
    public int mask;

    public LongRingBuffer(int head, int size) {
        this.head = head;
        this.size = size;
    }
}
