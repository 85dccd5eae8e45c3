/*
 * Location, zone and calculation settings for a schedule, checked on construction.
 */
package adhan;

import java.time.ZoneId;

public record PrayerConfig(
    double latitude,
    double longitude,
    ZoneId zone,
    CalculationParameters method,
    boolean hanafi) {

  public PrayerConfig {
    // The bounds are inclusive: latitude 90 passes, while 91 or NaN throws.
    if (!Double.isFinite(latitude)
        || Math.abs(latitude) > 90.0
        || !Double.isFinite(longitude)
        || Math.abs(longitude) > 180.0) {
      throw new IllegalArgumentException("Invalid coordinates");
    }
  }
}
