/*
 * The page's prayerTimes request through HybridActivity.onWebMessage, checked
 * against an independent reference computation of the sun's position.
 */
package com.mivirex.ayat.nativeapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import adhan.CalculationParameters;
import adhan.PrayerConfig;
import android.app.AlarmManager;
import android.content.SharedPreferences;
import androidx.webkit.JavaScriptReplyProxy;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import settings.PrayerSettings;

/**
 * Checks prayerTimes replies against the reference computation, and which requests get no reply,
 * save the location or refresh alarms.
 */
@RunWith(RobolectricTestRunner.class)
public class PrayerTimesBridgeTest {
    /**
     * Text replies are collected in order. Byte replies are dropped.
     */
    private final List<String> replies = new ArrayList<>();
    private final JavaScriptReplyProxy proxy = new JavaScriptReplyProxy() {
        @Override public void postMessage(String message) { replies.add(message); }
        @Override public void postMessage(byte[] message) { }
    };
    /**
     * The default zone is JVM-wide, so it is saved here and restored in tearDown to keep it from
     * leaking into other tests.
     */
    private final TimeZone deviceZone = TimeZone.getDefault();
    private HybridActivity activity;

    @Before public void setUp() {
        // With the device on UTC, every offset below is taken as a fixed zone.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // create() alone is enough, because onWebMessage is called directly.
        activity = Robolectric.buildActivity(HybridActivity.class).create().get();
    }

    @After public void tearDown() {
        TimeZone.setDefault(deviceZone);
    }

    /**
     * Mutates the given message by adding type and requestId 7. It clears earlier replies so that
     * null means this request got none.
     */
    private JSONObject ask(JSONObject message) throws Exception {
        replies.clear();
        activity.onWebMessage(message.put("type", "prayerTimes").put("requestId", 7), proxy);
        return replies.isEmpty() ? null : new JSONObject(replies.get(0));
    }

    private JSONObject ask(double lat, double lng, int method, int offset, String city) throws Exception {
        return ask(new JSONObject().put("lat", lat).put("lng", lng).put("method", method).put("offset", offset).put("city", city));
    }

    @Test public void prayerTimesAgreeWithReference() throws Exception {
        // lat, lng, method id, offset, Fajr angle, Isha angle (0: 90 minutes after Maghrib):
        // Makkah with MAKKAH, Cairo with EGYPT, Frankfurt (50.1°N) with ISNA.
        double[][] places = {{21.4225, 39.8262, 4, 180, 18.5, 0}, {30.0444, 31.2357, 5, 120, 19.5, 17.5},
            {50.1109, 8.6821, 2, 60, 15, 15}};
        for (double[] p : places) {
            JSONObject reply = ask(p[0], p[1], (int) p[2], (int) p[3], "");
            assertEquals(7, reply.getInt("requestId"));
            JSONObject times = reply.getJSONObject("times");
            assertEquals("android", times.getString("source"));
            // The reply echoes the coordinates exactly as sent.
            assertEquals(p[0] + "," + p[1], times.getDouble("lat") + "," + times.getDouble("lng"));
            // The offset is in minutes, so 180 becomes 10800 seconds (+03:00) and the date is
            // today there. An Asr shadow factor of 1 is used.
            double[] expected = reference(LocalDate.now(ZoneOffset.ofTotalSeconds((int) p[3] * 60)), (int) p[3], p[0], p[1], p[4], p[5], 1);
            String[] names = {"fajr", "sunrise", "dhuhr", "asr", "maghrib", "isha"};
            for (int i = 0; i < 6; i++) {
                assertNear(names[i] + " at " + p[0], expected[i], times.getString(names[i]));
            }
        }
    }

    @Test public void badRequestsGetNoReplyAndOnlyChangesAreSaved() throws Exception {
        SharedPreferences prefs = activity.getSharedPreferences("prayer", 0);
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        // Method 9 is not accepted, and a request without lng or offset is invalid. Neither gets a
        // reply, stores a location or schedules an alarm.
        assertNull(ask(30.0444, 31.2357, 9, 120, "Cairo"));
        assertNull(ask(new JSONObject().put("lat", 30.0444).put("method", 5)));
        assertFalse(prefs.contains("latitude"));
        assertNull(alarms.peekNextScheduledAlarm());

        assertNotNull(ask(30.0444, 31.2357, 5, 120, "Cairo"));
        // A valid request stores the config: 120 minutes becomes +02:00, method 5 becomes EGYPT,
        // and the Hanafi flag stays false.
        assertEquals(new PrayerConfig(30.0444, 31.2357, ZoneOffset.ofHours(2), CalculationParameters.EGYPT, false),
            new PrayerSettings(activity).getConfig());
        assertEquals("Cairo", prefs.getString("city", null));
        assertNotNull(alarms.peekNextScheduledAlarm());

        // The same request again (the saved Hanafi flag is carried over) neither saves nor refreshes,
        // and its Asr is by the Hanafi shadow (twice the height).
        while (alarms.getNextScheduledAlarm() != null) { }
        // Removing the marker shows whether the next request saves. Hanafi is set directly, as a
        // stored user choice.
        prefs.edit().remove("location_from_site").putBoolean("hanafi", true).apply();
        JSONObject times = ask(30.0444, 31.2357, 5, 120, "Cairo").getJSONObject("times");
        assertFalse(prefs.contains("location_from_site"));
        assertNull(alarms.peekNextScheduledAlarm());
        // Shadow factor 2 gives the Hanafi Asr.
        assertNear("asr", reference(LocalDate.now(ZoneOffset.ofHours(2)), 120, 30.0444, 31.2357, 19.5, 17.5, 2)[3], times.getString("asr"));

        // Another city saves and refreshes again.
        assertNotNull(ask(30.0444, 31.2357, 5, 120, "Giza"));
        assertTrue(prefs.getBoolean("location_from_site", false));
        assertEquals("Giza", prefs.getString("city", null));
        assertNotNull(alarms.peekNextScheduledAlarm());
    }

    static void assertNear(String what, double expectedMinutes, String hhmm) {
        // Takes the middle of the shown minute, so a time cut or rounded to the minute stays
        // within tolerance. The parsing assumes HH:mm with the colon at index 2.
        double actual = Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(3)) + 0.5;
        // Wraps the difference into -720..719 across midnight. For an actual of 5 and an expected
        // of 1438: (5 - 1438) % 1440 = -1433, then +2160 = 727, % 1440 = 727, and -720 = 7.
        double difference = ((actual - expectedMinutes) % 1440 + 2160) % 1440 - 720;
        assertTrue(what + ": " + hhmm + " vs " + expectedMinutes, Math.abs(difference) <= 2);
    }

    /**
     * Independent reference: the NOAA Solar Calculator equations (after Meeus, Astronomical
     * Algorithms), each event evaluated with the sun at its own time. Local minutes of the day for
     * fajr, sunrise, dhuhr, asr, maghrib, isha; isha 0 means 90 minutes after Maghrib.
     */
    static double[] reference(LocalDate date, int offset, double lat, double lng, double fajr, double isha, double asrShadow) {
        // Negative altitudes are depressions below the horizon. -0.833 is the usual sunrise and
        // sunset altitude. Dhuhr's entry is ignored because its hour angle is multiplied by 0, and
        // Asr's because its altitude is computed on its own.
        double[] altitudes = {-fajr, -0.833, 0, 0, -0.833, -isha}, result = new double[6];
        double phi = Math.toRadians(lat);
        for (int i = 0; i < 6; i++) {
            // The first guess is solar noon in UTC minutes, at 4 minutes per degree of longitude.
            // For Cairo that is 720 - 124.94 = 595.06.
            double minutes = 720 - 4 * lng;
            // Each pass recomputes the sun's position at the previous estimate of the event time.
            for (int pass = 0; pass < 3; pass++) {
                // Julian centuries from J2000.0. Epoch day 10957 is 2000-01-01, and the .5 moves
                // it to noon.
                double t = (date.toEpochDay() - 10957.5 + minutes / 1440) / 36525;
                double l0 = Math.toRadians(280.46646 + t * (36000.76983 + t * 0.0003032));
                double m = Math.toRadians(357.52911 + t * (35999.05029 - 0.0001537 * t));
                double e = 0.016708634 - t * (0.000042037 + 0.0000001267 * t);
                double omega = Math.toRadians(125.04 - 1934.136 * t);
                double lambda = l0 + Math.toRadians(Math.sin(m) * (1.914602 - t * (0.004817 + 0.000014 * t))
                    + Math.sin(2 * m) * (0.019993 - 0.000101 * t) + Math.sin(3 * m) * 0.000289 - 0.00569 - 0.00478 * Math.sin(omega));
                double epsilon = Math.toRadians(23 + (26 + (21.448 - t * (46.815 + t * (0.00059 - t * 0.001813))) / 60) / 60
                    + 0.00256 * Math.cos(omega));
                double delta = Math.asin(Math.sin(epsilon) * Math.sin(lambda)), y = Math.pow(Math.tan(epsilon / 2), 2);
                double equation = 4 * Math.toDegrees(y * Math.sin(2 * l0) - 2 * e * Math.sin(m) + 4 * e * y * Math.sin(m) * Math.cos(2 * l0)
                    - 0.5 * y * y * Math.sin(4 * l0) - 1.25 * e * e * Math.sin(2 * m));
                // The Asr altitude h satisfies cot h = shadow factor + tan|latitude -
                // declination|.
                double h = i == 3 ? Math.atan(1 / (asrShadow + Math.tan(Math.abs(phi - delta)))) : Math.toRadians(altitudes[i]);
                double hourAngle = Math.toDegrees(Math.acos((Math.sin(h) - Math.sin(phi) * Math.sin(delta)) / (Math.cos(phi) * Math.cos(delta))));
                // Fajr and sunrise come before noon, so the hour angle is subtracted. Later events
                // add it, and Dhuhr adds nothing.
                minutes = 720 - 4 * lng - equation + (i < 2 ? -4 : i == 2 ? 0 : 4) * hourAngle;
            }
            // Adding the offset turns UTC minutes into local minutes.
            result[i] = minutes + offset;
        }
        result[5] = isha == 0 ? result[4] + 90 : result[5];
        return result;
    }
}
