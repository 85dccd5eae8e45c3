/*
 * The five calculation methods the page can choose, each with its Fajr and Isha twilight angles.
 * Makkah's Isha is not by angle but a fixed interval after Maghrib.
 */
package adhan;

public enum CalculationParameters {
  KARACHI(18.0, 18.0, 0),
  ISNA(15.0, 15.0, 0),
  MWL(18.0, 17.0, 0),
  MAKKAH(18.5, 0.0, 90),
  EGYPT(19.5, 17.5, 0);

  public final TwilightAngles angles;
  /** Minutes from Maghrib to Isha when Isha goes by interval instead of angle; 0 otherwise. */
  public final int ishaInterval;

  CalculationParameters(double fajrAngle, double ishaAngle, int ishaInterval) {
    this.angles = new TwilightAngles(fajrAngle, ishaAngle);
    this.ishaInterval = ishaInterval;
  }
}
