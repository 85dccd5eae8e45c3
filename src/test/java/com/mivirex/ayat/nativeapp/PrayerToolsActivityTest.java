/*
 * The qibla compass and the Hijri date with the Ramadan table.
 */
package com.mivirex.ayat.nativeapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.TextView;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.chrono.HijrahDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * Tests PrayerToolsActivity's two tools: the qibla text and the compass arrow driven by a rotation
 * sensor, and the Hijri date with the Ramadan table of Fajr and Maghrib times.
 */
@RunWith(RobolectricTestRunner.class)
public class PrayerToolsActivityTest {
    /** Saves a config at +02:00 with EGYPT, as HybridActivity writes it. */
    private static void saveLocation(double lat, double lng, boolean arabic) {
        // The location is stored as strings and the zone as text, the form the activity reads.
        RuntimeEnvironment.getApplication().getSharedPreferences("prayer", 0).edit()
            .putString("latitude", Double.toString(lat)).putString("longitude", Double.toString(lng))
            .putString("zone", "+02:00").putString("method", "EGYPT").putBoolean("arabic", arabic).apply();
    }

    /**
     * A null tool still puts the extra, read back as null, which opens the qibla view.
     */
    private static PrayerToolsActivity start(String tool) {
        return Robolectric.buildActivity(PrayerToolsActivity.class,
            new Intent(RuntimeEnvironment.getApplication(), PrayerToolsActivity.class).putExtra("tool", tool)).setup().get();
    }

    /**
     * Every child of contentLayout is cast to TextView, so any other view type there would throw.
     */
    private static List<String> lines(PrayerToolsActivity activity) {
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < activity.contentLayout.getChildCount(); i++) {
            lines.add(((TextView) activity.contentLayout.getChildAt(i)).getText().toString());
        }
        return lines;
    }

    /**
     * Day, month and year separated by slashes, then the Hijri suffix.
     */
    private static String hijri(HijrahDate date) {
        return date.get(ChronoField.DAY_OF_MONTH) + "/" + date.get(ChronoField.MONTH_OF_YEAR) + "/" + date.get(ChronoField.YEAR) + " هـ";
    }

    @Test public void qiblaShowsBearingAndTurnsArrowWithHeading() {
        saveLocation(30.0444, 31.2357, false);
        // The sensor is added before setup so the activity finds it when it registers.
        ActivityController<PrayerToolsActivity> controller = Robolectric.buildActivity(PrayerToolsActivity.class);
        SensorManager sensors = controller.get().getSystemService(SensorManager.class);
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sensors).addSensor(sensor);
        PrayerToolsActivity activity = controller.setup().get();
        // The Cairo bearing is shown as 136 degrees on the second line.
        assertEquals("136° من الشمال الحقيقي", lines(activity).get(1));
        assertEquals(View.VISIBLE, activity.arrowView.getVisibility());
        // Rotation about the vertical by -90°: the top of the device points magnetic east (90°).
        float half = (float) Math.sqrt(0.5);
        shadowOf(sensors).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder(sensor, new float[] {0, 0, -half, half, 0}).build());
        // The arrow turns by the bearing minus the heading (90) minus the declination, within half
        // a degree.
        assertEquals(activity.qiblaBearing - 90 - activity.magneticDeclination, activity.arrowView.getRotation(), 0.5);
        // Pausing unregisters the sensor listener.
        controller.pause();
        assertEquals(0, shadowOf(sensors).getListeners().size());
    }

    @Test public void withoutConfigOrSensor() {
        assertEquals(List.of("اتجاه القبلة", "اضبط موقع الصلاة لعرض الاتجاه."), lines(start(null)));
        List<String> ramadan = lines(start("ramadan"));
        // Without a config the Ramadan view still shows today's Hijri date, then a prompt to set
        // the location.
        assertEquals(List.of("التقويم الهجري وإمساكية رمضان", ramadan.get(1), "اضبط موقع الصلاة لعرض الفجر والمغرب."), ramadan);
        // No zone is stored here, so the date is taken in the default zone.
        assertEquals(hijri(HijrahDate.now()), ramadan.get(1));
        // With arabic on, the London bearing uses Arabic-Indic digits. No sensor was added, so the
        // arrow is hidden and a fallback message appears on the fourth line.
        saveLocation(51.5074, -0.1278, true);
        PrayerToolsActivity activity = start(null);
        assertEquals("١١٩° من الشمال الحقيقي", lines(activity).get(1));
        assertEquals(View.GONE, activity.arrowView.getVisibility());
        assertEquals("مستشعر الاتجاه غير متاح. استخدم الزاوية من الشمال الحقيقي.", lines(activity).get(3));
    }

    @Test public void ramadanTableShowsFajrAndMaghribForEachDay() {
        saveLocation(30.0444, 31.2357, false);
        List<String> lines = lines(start("ramadan"));
        HijrahDate today = HijrahDate.now(ZoneOffset.ofHours(2));
        assertEquals(hijri(today), lines.get(1));
        // The first day of the current Ramadan, or else of the next one, found day by day.
        HijrahDate first = today.get(ChronoField.MONTH_OF_YEAR) == 9 ? today.with(ChronoField.DAY_OF_MONTH, 1) : today;
        while (first.get(ChronoField.MONTH_OF_YEAR) != 9 || first.get(ChronoField.DAY_OF_MONTH) != 1) {
            first = first.plus(1, ChronoUnit.DAYS);
        }
        int days = first.lengthOfMonth();
        // Three header lines, then one row for each day of that month.
        assertEquals(3 + days, lines.size());
        for (int day : new int[] {0, days - 1}) {
            LocalDate date = LocalDate.from(first).plusDays(day);
            // Splitting on either separator gives the day, the Gregorian date, Fajr and Maghrib.
            String[] row = lines.get(3 + day).split("  ·  |  /  ");
            assertEquals((day + 1) + " رمضان", row[0]);
            // The Gregorian date uses the Arabic short month name.
            assertEquals(date.format(DateTimeFormatter.ofPattern("d MMM", new Locale("ar"))), row[1]);
            // The reference uses +120 minutes and the EGYPT angles 19.5 and 17.5, matching the
            // saved config.
            double[] expected = PrayerTimesBridgeTest.reference(date, 120, 30.0444, 31.2357, 19.5, 17.5, 1);
            PrayerTimesBridgeTest.assertNear("fajr " + date, expected[0], row[2]);
            PrayerTimesBridgeTest.assertNear("maghrib " + date, expected[4], row[3]);
        }
    }
}
