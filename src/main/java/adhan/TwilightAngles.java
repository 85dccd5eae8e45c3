/*
 * Fajr and Isha twilight angles, held as a pair.
 */
package adhan;

public record TwilightAngles(double fajrAngle, double ishaAngle) {
}
