/*
 * Pairs one prayer with the zoned date-time it falls at.
 */
package adhan;

import java.time.ZonedDateTime;

public record PrayerTime(Prayer prayer, ZonedDateTime time) {
}
