/*
 * Stand-in for media3 DefaultTrackSelector's FORMAT_VALUE_ORDERING (j_3), which the library keeps
 * private: an Ordering of format values with Format.NO_VALUE (-1) first, which is
 * SampleComparator's kind 6.
 */
package app.keys;

import com.google.common.collect.Ordering;

import player.SampleComparator;

public final class o_2 {
	public static final Ordering j_3 = Ordering.from(new SampleComparator(6));
}
