/*
 * Switches between thirteen orderings, chosen by kind. Kinds 0 and 1 sort SlidingPercentile's
 * samples by arrival index and by value. Kinds 2 and 5 sort in descending order because they
 * compare obj2 before obj. Kinds 7, 8 and 10 compare lists by their first or largest element.
 * Kinds 9 and 12 build multi-key comparisons through ComparisonChain, and kind 9 creates kinds 11
 * and 12 itself.
 */
package player;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Ordering;

import androidx.media3.common.Format;

import b0.d_2;

import androidx.media3.extractor.text.webvtt.WebvttCueInfo;

import app.keys.f_2;
import app.keys.e_2;
import app.keys.n_2;
import app.keys.k_2;
import app.keys.o_2;

public final class SampleComparator implements Comparator {

    // selects which comparison compare() performs
    public final int kind;

    public SampleComparator(int i) {
        this.kind = i;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                // Subtraction is used for index order; indices come from SlidingPercentile's
                // increasing counter.
                return ((Sample) obj).index - ((Sample) obj2).index;
            case 1:
                return Float.compare(((Sample) obj).value, ((Sample) obj2).value);
            case 2:
                return Integer.compare(((d_2) obj2).b, ((d_2) obj).b);
            case 3:
                return Integer.compare(((i0.d_2) obj).a.b, ((i0.d_2) obj2).a.b);
            case 4:
                return Long.compare(((WebvttCueInfo) obj).startTimeUs, ((WebvttCueInfo) obj2).startTimeUs);
            case 5:
                return ((Format) obj2).bitrate - ((Format) obj).bitrate;
            case 6:
                int intValue = ((Integer) obj).intValue();
                int intValue2 = ((Integer) obj2).intValue();
                if (intValue == -1) {
                    // -1 sorts before every other value. For example, (-1, 3) gives -1, (3, -1)
                    // gives 1, and (4, 2) gives 2.
                    return intValue2 == -1 ? 0 : -1;
                } else if (intValue2 != -1) {
                    return intValue - intValue2;
                } else {
                    return 1;
                }
            case 7:
                return Integer.compare(((f_2) ((List) obj).get(0)).l, ((f_2) ((List) obj2).get(0)).l);
            case 8:
                return ((e_2) Collections.max((List) obj)).c((e_2) Collections.max((List) obj2));
            case 9:
                List list = (List) obj;
                List list2 = (List) obj2;
                n_2 maxFirst = (n_2) Collections.max(list, new SampleComparator(11));
                // Compares the two lists' kind-11 maxima with kind 11, then the two list sizes,
                // then the two kind-12 maxima with kind 12 as their comparator, and returns the
                // result.
                return ComparisonChain.start().compare(maxFirst, (n_2) Collections.max(list2, new SampleComparator(11)), new SampleComparator(11)).compare(list.size(), list2.size()).compare((n_2) Collections.max(list, new SampleComparator(12)), (n_2) Collections.max(list2, new SampleComparator(12)), new SampleComparator(12)).result();
            case 10:
                return ((k_2) ((List) obj).get(0)).c((k_2) ((List) obj2).get(0));
            case 11:
                return n_2.c((n_2) obj, (n_2) obj2);
            default:
                n_2 first = (n_2) obj;
                n_2 second = (n_2) obj2;
                // Only the first argument's k and n flags pick the order, so the same order
                // applies to both sides.
                Ordering order = (first.k && first.n) ? o_2.j_3 : o_2.j_3.reverse();
                ComparisonChain chain = ComparisonChain.start();
                // When first.l.forceLowestBitrate is set, p is compared first using
                // o_2.j_3.reverse(), ahead of q_3.
                if (first.l.forceLowestBitrate) {
                    chain = chain.compare(Integer.valueOf(first.p), Integer.valueOf(second.p), o_2.j_3.reverse());
                }
                return chain.compare(first.q_3, second.q_3, order).compare(Integer.valueOf(first.p), Integer.valueOf(second.p), order).result();
        }
    }
}
