/*
 * Stand-in for media3's TimedValueQueue as the library-derived PlaybackController uses it under this
 * name: values queued in order with their timestamps.
 */
package buffers;

import java.util.ArrayDeque;

public final class ObjectStack {
    private final ArrayDeque<Object> values = new ArrayDeque<>();

    public void add(long timestamp, Object value) {
        values.addLast(value);
    }

    public Object removeFirst() {
        return values.pollFirst();
    }

    public void clear() {
        values.clear();
    }

    public int size() {
        return values.size();
    }
}
