/*
 * One day's prayer times with the current and next prayer; next may fall on a later date.
 */
package adhan;

import java.time.LocalDate;
import java.util.List;

public record DailySchedule(
    LocalDate date,
    List<PrayerTime> prayers,
    PrayerTime current,
    PrayerTime next,
    double hijriOffset) {

  // True when the next prayer falls on a later calendar date than this schedule.
  public boolean hasNextDay() {
    return next.time().toLocalDate().isAfter(date);
  }
}
