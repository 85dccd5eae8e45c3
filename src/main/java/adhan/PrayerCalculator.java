/*
 * Computes the five prayer times from the sun's position for a config and date: declination and
 * equation of time by the usual low-precision solar formulas (good to about a minute), each event
 * refined once with the sun's position at its own time. Times are in the config's zone.
 */
package adhan;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

public final class PrayerCalculator {
  private PrayerCalculator() {}

  /** The five times of that date in Prayer order. */
  public static List<PrayerTime> times(PrayerConfig config, LocalDate date) {
    TwilightAngles angles = config.method().angles;
    ZonedDateTime maghrib = at(config, date, -0.833, 0, 1);
    List<PrayerTime> times = new ArrayList<>();
    times.add(new PrayerTime(Prayer.FAJR, at(config, date, -angles.fajrAngle(), 0, -1)));
    times.add(new PrayerTime(Prayer.DHUHR, at(config, date, 0, 0, 0)));
    // Asr is when a shadow is its noon length plus once (twice by the Hanafi school) the height.
    times.add(new PrayerTime(Prayer.ASR, at(config, date, 0, config.hanafi() ? 2 : 1, 1)));
    times.add(new PrayerTime(Prayer.MAGHRIB, maghrib));
    times.add(new PrayerTime(Prayer.ISHA, config.method().ishaInterval > 0
        ? maghrib.plusMinutes(config.method().ishaInterval) : at(config, date, -angles.ishaAngle(), 0, 1)));
    return times;
  }

  public static ZonedDateTime sunrise(PrayerConfig config, LocalDate date) {
    return at(config, date, -0.833, 0, -1);
  }

  /**
   * The schedule of the instant's date in the config's zone: current is the last prayer not after
   * the instant (yesterday's Isha before Fajr), next the first after it (tomorrow's Fajr after Isha).
   */
  public static DailySchedule computeSchedule(PrayerConfig config, Instant instant) {
    LocalDate date = instant.atZone(config.zone()).toLocalDate();
    List<PrayerTime> prayers = times(config, date);
    PrayerTime current = times(config, date.minusDays(1)).get(4);
    PrayerTime next = null;
    for (PrayerTime time : prayers) {
      if (time.time().toInstant().isAfter(instant)) {
        next = time;
        break;
      }
      current = time;
    }
    if (next == null) {
      next = times(config, date.plusDays(1)).get(0);
    }
    return new DailySchedule(date, prayers, current, next, 0);
  }

  /**
   * When the sun stands at altitude degrees (or, with shadow > 0, at the Asr altitude for that
   * shadow factor), side -1 before noon, +1 after, 0 at solar noon. Where the sun never reaches
   * that altitude, the hour angle is clamped, giving solar midnight (or noon).
   */
  private static ZonedDateTime at(PrayerConfig config, LocalDate date, double altitude, double shadow, int side) {
    double latitude = Math.toRadians(config.latitude());
    double hours = 12 - config.longitude() / 15;
    for (int pass = 0; pass < 2; pass++) {
      // Days from J2000.0 (2000-01-01 12:00 UTC) to this estimate.
      double d = date.toEpochDay() - 10957 + (hours - 12) / 24;
      double g = Math.toRadians(357.529 + 0.98560028 * d);
      double q = 280.459 + 0.98564736 * d;
      double lambda = Math.toRadians(q + 1.915 * Math.sin(g) + 0.020 * Math.sin(2 * g));
      double e = Math.toRadians(23.439 - 0.00000036 * d);
      double declination = Math.asin(Math.sin(e) * Math.sin(lambda));
      double ascension = Math.toDegrees(Math.atan2(Math.cos(e) * Math.sin(lambda), Math.cos(lambda))) / 15;
      double equation = ((q / 15 - ascension) % 24 + 36) % 24 - 12;
      double alt = shadow > 0
          ? Math.atan(1 / (shadow + Math.tan(Math.abs(latitude - declination)))) : Math.toRadians(altitude);
      double cosH = (Math.sin(alt) - Math.sin(latitude) * Math.sin(declination))
          / (Math.cos(latitude) * Math.cos(declination));
      hours = 12 - config.longitude() / 15 - equation
          + side * Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cosH)))) / 15;
    }
    return date.atStartOfDay(ZoneOffset.UTC).plusSeconds(Math.round(hours * 3600))
        .withZoneSameInstant(config.zone());
  }
}
