/*
 * One weighted observation for SlidingPercentile: its arrival index, its current weight and its
 * value.
 */
package player;

public final class Sample {
    public int index;
    public int weight;
    public float value;
}
