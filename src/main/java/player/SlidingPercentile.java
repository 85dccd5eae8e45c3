/*
 * Keeps a window of weighted samples whose total weight never exceeds maxWeight and returns their
 * weighted median. Adding needs the list in arrival order, so the oldest sample is first. Querying
 * needs it in value order. sortOrder records which order the list is in, so it is re-sorted only
 * when the two operations alternate. Up to five evicted Sample objects are kept for reuse.
 */
package player;

import java.util.ArrayList;
import java.util.Collections;

public final class SlidingPercentile {
    public static final SampleComparator BY_INDEX = new SampleComparator(0);
    public static final SampleComparator BY_VALUE = new SampleComparator(1);
    public int nextIndex;
    public int totalWeight;
    public int recycledCount = 0;
    public final int maxWeight;
    public final Sample[] recycledSamples = new Sample[5];
    public final ArrayList samples = new ArrayList();
    // 1: sorted by index, 0: sorted by value, -1: not sorted yet
    public int sortOrder = -1;

    public SlidingPercentile(int maxWeight) {
        this.maxWeight = maxWeight;
    }

    public final void addSample(float value, int weight) {
        // Eviction below takes samples.get(0) as the oldest sample, and that holds only in index
        // order.
        if (sortOrder != 1) {
            Collections.sort(samples, BY_INDEX);
            sortOrder = 1;
        }
        Sample sample;
        if (recycledCount > 0) {
            // Every field is overwritten just below, so no old value from a reused sample carries
            // over.
            sample = recycledSamples[--recycledCount];
        } else {
            sample = new Sample();
        }
        sample.index = nextIndex++;
        sample.weight = weight;
        sample.value = value;
        samples.add(sample);
        totalWeight += weight;
        // drop or shrink the oldest samples until the total fits again
        while (totalWeight > maxWeight) {
            // Example with maxWeight 10 and weights [4, 5]: adding weight 3 gives a total of 12
            // and an excess of 2. The oldest weight, 4, is larger than 2, so it shrinks to 2 and
            // the total becomes 10.
            int excess = totalWeight - maxWeight;
            Sample oldest = (Sample) samples.get(0);
            if (oldest.weight <= excess) {
                totalWeight -= oldest.weight;
                samples.remove(0);
                // The pool holds at most five samples; any beyond that are left for garbage
                // collection.
                if (recycledCount < 5) {
                    recycledSamples[recycledCount++] = oldest;
                }
            } else {
                oldest.weight -= excess;
                totalWeight -= excess;
            }
        }
    }

    public final float getMedian() {
        if (sortOrder != 0) {
            Collections.sort(samples, BY_VALUE);
            sortOrder = 0;
        }
        // Example: values 1, 2, 5, each with weight 2, give a total of 6 and a target of 3. The
        // running weights are 2 and then 4, so the value returned is 2.
        float desiredWeight = 0.5F * totalWeight;
        int accumulatedWeight = 0;
        for (int i = 0; i < samples.size(); i++) {
            Sample sample = (Sample) samples.get(i);
            accumulatedWeight += sample.weight;
            if (accumulatedWeight >= desiredWeight) {
                return sample.value;
            }
        }
        // With no samples the loop never runs, and NaN is returned.
        return samples.isEmpty() ? Float.NaN : ((Sample) samples.get(samples.size() - 1)).value;
    }
}
