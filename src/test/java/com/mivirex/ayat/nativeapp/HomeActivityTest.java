/*
 * Issue 3, job 4: the settings screen, its save action and its buttons.
 */
package com.mivirex.ayat.nativeapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("prayer", 0);

    private static HomeActivity start() {
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    private static void click(HomeActivity activity, String label) {
        for (int i = 0; i < activity.container.getChildCount(); i++) {
            View child = activity.container.getChildAt(i);
            if (child instanceof Button && label.equals(((Button) child).getText().toString())) {
                child.performClick();
                return;
            }
        }
        throw new AssertionError("no button " + label);
    }

    @Test public void saveStoresEveryValueAndRefreshes() {
        prefs.edit().putString("latitude", "30.0444").putString("longitude", "31.2357").putString("zone", "+02:00")
            .putString("method", "EGYPT").apply();
        HomeActivity activity = start();
        activity.arabicCheck.setChecked(true);
        activity.dateCheck.setChecked(true);
        activity.dailyCheck.setChecked(false);
        activity.reminderSpinner.setSelection(3);
        activity.opacitySeek.setProgress(40);
        click(activity, "حفظ الإعدادات");
        assertTrue(prefs.getBoolean("arabic", false));
        assertEquals(75, prefs.getInt("opacity", 0));
        assertFalse(prefs.getBoolean("notify", true));
        assertTrue(prefs.getBoolean("notify_date", false));
        assertTrue(prefs.getBoolean("notify_times", false));
        assertFalse(prefs.getBoolean("notify_daily", true));
        assertTrue(prefs.getBoolean("countdown", false));
        assertEquals(15, prefs.getInt("reminder_minutes", 0));
        assertNotNull(shadowOf(activity.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(40, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);

        // Granted: the result (and every later save) refreshes the notifications.
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.onRequestPermissionsResult(40, new String[0], new int[0]);
        assertNotEquals(0, notifications.getActiveNotifications().length);
        notifications.cancelAll();
        click(activity, "حفظ الإعدادات");
        assertNotEquals(0, notifications.getActiveNotifications().length);
    }

    @Test public void permissionIsAskedOnlyWhenANotificationFeatureIsOn() {
        HomeActivity activity = start();
        activity.timesCheck.setChecked(false);
        activity.dailyCheck.setChecked(false);
        click(activity, "حفظ الإعدادات");
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // Any one feature is enough: here the reminder alone.
        activity.reminderSpinner.setSelection(1);
        click(activity, "حفظ الإعدادات");
        assertEquals(40, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test public void showsStoredValuesOrDefaults() {
        HomeActivity activity = start();
        assertArrayEquals(new boolean[] {false, false, false, true, true, true}, new boolean[] {activity.arabicCheck.isChecked(),
            activity.silentCheck.isChecked(), activity.dateCheck.isChecked(), activity.timesCheck.isChecked(),
            activity.countdownCheck.isChecked(), activity.dailyCheck.isChecked()});
        assertEquals(0, activity.reminderSpinner.getSelectedItemPosition());
        assertEquals(51, activity.opacitySeek.getProgress());
        prefs.edit().putBoolean("arabic", true).putBoolean("notify_times", false).putInt("reminder_minutes", 10)
            .putInt("opacity", 60).apply();
        activity = start();
        assertTrue(activity.arabicCheck.isChecked());
        assertFalse(activity.timesCheck.isChecked());
        assertEquals(2, activity.reminderSpinner.getSelectedItemPosition());
        assertEquals(25, activity.opacitySeek.getProgress());
    }

    @Test public void buttonsOpenToolsAndExactAlarmPage() {
        HomeActivity activity = start();
        click(activity, "اتجاه القبلة");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrayerToolsActivity.class.getName(), intent.getComponent().getClassName());
        assertNull(intent.getStringExtra("tool"));
        click(activity, "التقويم الهجري وإمساكية رمضان");
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrayerToolsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("ramadan", intent.getStringExtra("tool"));

        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        click(activity, "إذن التنبيه الدقيق");
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, intent.getAction());
        assertEquals("package:" + app.getPackageName(), intent.getDataString());
        assertNull(ShadowToast.getLatestToast());
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        click(activity, "إذن التنبيه الدقيق");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("التنبيهات الدقيقة متاحة", ShadowToast.getTextOfLatestToast());
    }
}
