/*
 * Shows one of two text screens built at runtime from the saved prayer config: a Hijri date with a
 * day-by-day Ramadan table when the "tool" extra is "ramadan", or a qibla bearing with a compass
 * arrow otherwise. Both print a prompt and stop when no config is saved. In compass mode, onCreate
 * computes the bearing and magnetic declination once. onResume then registers for rotation-vector
 * events only if the sensor exists, and each event turns the arrow.
 */
package com.mivirex.ayat.nativeapp;

import adhan.PrayerCalculator;
import adhan.PrayerConfig;
import adhan.PrayerTime;

import android.app.Activity;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.chrono.HijrahDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Locale;

import settings.PrayerSettings;

public final class PrayerToolsActivity extends Activity implements SensorEventListener {
    public LinearLayout contentLayout;
    public SensorManager sensorManager;
    public Sensor compassSensor;
    public TextView arrowView;
    public double qiblaBearing;
    public float magneticDeclination;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScrollView scrollView = new ScrollView(this);
        scrollView.setBackgroundColor(0xffefe7d6);
        contentLayout = new LinearLayout(this);
        contentLayout.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        // Converts 24 dp to pixels; the top padding is twice that.
        int padding = Math.round(24.0f * getResources().getDisplayMetrics().density);
        contentLayout.setPadding(padding, padding * 2, padding, padding);
        scrollView.addView(contentLayout);
        setContentView(scrollView);

        PrayerSettings settings = new PrayerSettings(this);
        PrayerConfig configuration = settings.getConfig();
        if ("ramadan".equals(getIntent().getStringExtra("tool"))) {
            addLine(24, "التقويم الهجري وإمساكية رمضان");
            // Today's Hijri date uses the config's zone, or the device zone when no config is
            // saved.
            HijrahDate today = HijrahDate.from(configuration == null ?
                LocalDate.now() : LocalDate.now(configuration.zone()));
            addLine(18, settings.formatDigits(today.get(ChronoField.DAY_OF_MONTH) + "/" +
                today.get(ChronoField.MONTH_OF_YEAR) + "/" + today.get(ChronoField.YEAR)) + " هـ");
            if (configuration == null) {
                addLine(16, "اضبط موقع الصلاة لعرض الفجر والمغرب.");
                return;
            }
            // Months until the next (or current) Ramadan, the ninth Hijri month.
            int months = (9 - today.get(ChronoField.MONTH_OF_YEAR) + 12) % 12;
            // For example, Hijri month 7 gives (9 - 7 + 12) % 12 = 2 months ahead; month 9 gives
            // 0, the current Ramadan; month 11 gives 10, next year's.
            HijrahDate firstDay = today.with(ChronoField.DAY_OF_MONTH, 1).plus(months, ChronoUnit.MONTHS);
            addLine(16, "الفجر والمغرب لحساب " + (settings.getCity().isEmpty() ? "الموقع المحدد" : settings.getCity()));
            DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("d MMM", new Locale("ar"));
            DateTimeFormatter timeFormat = DateTimeFormatter.ofPattern("HH:mm", Locale.ROOT);
            // One row for each day of that Hijri month, using the month length from HijrahDate's
            // calendar data.
            for (int day = 0; day < firstDay.lengthOfMonth(); day++) {
                // Converts each Hijri day to an ISO date, because PrayerCalculator works on
                // LocalDate.
                LocalDate date = LocalDate.from(firstDay.plus(day, ChronoUnit.DAYS));
                List<PrayerTime> times = PrayerCalculator.times(configuration, date);
                // Each row shows the first and fourth entries of that day's times, with digits
                // passed through formatDigits.
                addLine(16, settings.formatDigits(String.valueOf(day + 1) + " رمضان  ·  " +
                    date.format(dateFormat) + "  ·  " +
                    times.get(0).time().format(timeFormat) + "  /  " +
                    times.get(3).time().format(timeFormat)));
            }
            return;
        }
        addLine(27, "اتجاه القبلة");
        if (configuration == null) {
            addLine(17, "اضبط موقع الصلاة لعرض الاتجاه.");
            return;
        }
        // Great-circle bearing from true north towards the Kaaba.
        double userLatitude = Math.toRadians(configuration.latitude());
        // Fixed Kaaba coordinates: latitude 21.4225 and longitude 39.8262. For a user on the
        // equator at longitude 39.8262, the longitude delta is 0, so y = 0, x = tan(21.4225°) > 0,
        // and the bearing is 0, due north.
        double kaabaLatitude = Math.toRadians(21.4225);
        double longitudeDelta = Math.toRadians(39.8262 - configuration.longitude());
        double y = Math.sin(longitudeDelta);
        double x = Math.cos(userLatitude) * Math.tan(kaabaLatitude) -
            Math.sin(userLatitude) * Math.cos(longitudeDelta);
        // atan2 gives -180 to 180; adding 360 and taking the remainder maps it to 0 up to 360.
        qiblaBearing = (Math.toDegrees(Math.atan2(y, x)) + 360.0) % 360.0;
        // Declination at sea level for the current time. It is added to the sensor azimuth so the
        // heading is measured from true north.
        magneticDeclination = new GeomagneticField(
            (float) configuration.latitude(), (float) configuration.longitude(),
            0.0f, System.currentTimeMillis()).getDeclination();
        addLine(18, settings.formatDigits(String.format(Locale.ROOT, "%.0f°", qiblaBearing)) + " من الشمال الحقيقي");
        arrowView = addLine(105, "↑");
        arrowView.setGravity(Gravity.CENTER);
        arrowView.setContentDescription("سهم اتجاه القبلة");
        sensorManager = getSystemService(SensorManager.class);
        // Without a rotation-vector sensor, the arrow is hidden and only the numeric bearing
        // remains. onResume then registers nothing.
        compassSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (compassSensor == null) {
            arrowView.setVisibility(View.GONE);
            addLine(16, "مستشعر الاتجاه غير متاح. استخدم الزاوية من الشمال الحقيقي.");
        }
    }

    /**
     * setTextSize(int) takes sp, while the 8 px vertical padding is raw pixels. The view is
     * returned so callers can adjust it further.
     */
    public final TextView addLine(int textSize, String text) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(textSize);
        view.setTextColor(0xff103b30);
        view.setPadding(0, 8, 0, 8);
        contentLayout.addView(view);
        return view;
    }

    @Override public final void onResume() {
        super.onResume();
        if (compassSensor != null) {
            sensorManager.registerListener(this, compassSensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    @Override public final void onPause() {
        // sensorManager stays null in Ramadan mode and when no config is saved, so there is
        // nothing to unregister then.
        if (sensorManager != null) sensorManager.unregisterListener(this);
        super.onPause();
    }

    @Override public final void onSensorChanged(SensorEvent event) {
        if (arrowView == null) {
            return;
        }
        // Fresh arrays are made on every event; none are kept between calls.
        float[] rotation = new float[9];
        float[] adjusted = new float[9];
        float[] angles = new float[3];
        SensorManager.getRotationMatrixFromVector(rotation, event.values);
        int rotationValue = getWindowManager().getDefaultDisplay().getRotation();
        int x;
        int y;
        // Remap the axes so the azimuth follows the current screen orientation.
        switch (rotationValue) {
            case Surface.ROTATION_90: x = SensorManager.AXIS_Y; y = SensorManager.AXIS_MINUS_X; break;
            case Surface.ROTATION_180: x = SensorManager.AXIS_MINUS_X; y = SensorManager.AXIS_MINUS_Y; break;
            case Surface.ROTATION_270: x = SensorManager.AXIS_MINUS_Y; y = SensorManager.AXIS_X; break;
            default: x = SensorManager.AXIS_X; y = SensorManager.AXIS_Y; break;
        }
        SensorManager.remapCoordinateSystem(rotation, x, y, adjusted);
        SensorManager.getOrientation(adjusted, angles);
        double azimuth = Math.toDegrees(angles[0]) + magneticDeclination;
        // The arrow turns by the qibla bearing minus the current heading. For example, a bearing
        // of 120° while facing 90° true rotates it 30° clockwise from screen-up.
        arrowView.setRotation((float) (qiblaBearing - azimuth));
    }

    @Override public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
