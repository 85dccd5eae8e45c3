/*
 * The settings screen, its save action and its buttons.
 */
package com.mivirex.ayat.nativeapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Robolectric tests for HomeActivity. Each test builds the activity after writing any preferences
 * it needs, then drives its checkboxes, spinner, seek bar and its last four buttons, and checks
 * the stored values, alarms, permission requests, notifications and started intents.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    /**
     * The only permission the save is expected to request. It is compared against the requested
     * permissions and granted by hand before the result callback runs.
     */
    private static final String POST = Manifest.permission.POST_NOTIFICATIONS;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file the activity reads and writes. Values put here before start() are
     * what the new activity shows.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("prayer", 0);

    private static HomeActivity start() {
        // setup() runs the activity through create, start, resume and visible, so the views
        // already hold the stored values when it returns.
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /** Clicks one of the four buttons at the end: 0 save, 1 exact alarms, 2 qibla, 3 Ramadan. */
    private static void click(HomeActivity activity, int button) {
        // The buttons are taken as the last four children of container. With 10 children, button 2
        // (qibla) is child 10 - 4 + 2 = 8. Any view added after them shifts every index.
        activity.container.getChildAt(activity.container.getChildCount() - 4 + button).performClick();
    }

    @Test public void saveStoresEveryValueAndRefreshes() {
        // Allowing exact alarms lets the save schedule an alarm that the check below can find.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // A stored location, zone and method give the activity a config to schedule from.
        prefs.edit().putString("latitude", "30.0444").putString("longitude", "31.2357").putString("zone", "+02:00")
            .putString("method", "EGYPT").apply();
        HomeActivity activity = start();
        // The unset boxes keep their defaults: notify off, notify_times and countdown on.
        activity.arabicCheck.setChecked(true);
        activity.dateCheck.setChecked(true);
        activity.dailyCheck.setChecked(false);
        // Position 3 is saved as 15 minutes, and a stored 10 reads back as position 2 in
        // showsStoredValuesOrDefaults.
        activity.reminderSpinner.setSelection(3);
        // Progress 40 is saved as opacity 75, and a stored 60 reads back as progress 25, a
        // difference of 35 both ways.
        activity.opacitySeek.setProgress(40);
        click(activity, 0);
        List<Object> saved = new ArrayList<>();
        // Reading the keys in a fixed order lets one list comparison cover them all. A key that
        // was not written shows up as null.
        for (String key : new String[] {"arabic", "opacity", "notify", "notify_date", "notify_times", "notify_daily", "countdown", "reminder_minutes"}) {
            saved.add(prefs.getAll().get(key));
        }
        // Integers here are boxed as Integer, matching what putInt returns from getAll, so a value
        // stored under another type would fail.
        assertEquals(List.of(true, 75, false, true, true, false, true, 15), saved);
        assertNotNull(shadowOf(activity.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
        // 40 is the request code the save uses. The result callback below is fed the same code.
        assertEquals(40, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(List.of(POST), List.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions));

        // Granted: the result (and every later save) refreshes the notifications.
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        shadowOf(app).grantPermissions(POST);
        // The grant arrays are empty, so the refresh must come from the permission now being held,
        // not from grantResults.
        activity.onRequestPermissionsResult(40, new String[0], new int[0]);
        assertNotEquals(0, notifications.getActiveNotifications().length);
        // Clearing first shows that the next save posts the notifications again.
        notifications.cancelAll();
        click(activity, 0);
        assertNotEquals(0, notifications.getActiveNotifications().length);
    }

    @Test public void permissionIsAskedOnlyWhenANotificationFeatureIsOn() {
        HomeActivity activity = start();
        // With times and daily off, and notify and the reminder left at their defaults, no
        // notification feature is on, so the save asks for nothing.
        activity.timesCheck.setChecked(false);
        activity.dailyCheck.setChecked(false);
        click(activity, 0);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // Any one feature is enough: here the reminder alone.
        activity.reminderSpinner.setSelection(1);
        click(activity, 0);
        // A nonzero reminder position alone is enough to trigger the request.
        assertEquals(40, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test public void showsStoredValuesOrDefaults() {
        HomeActivity activity = start();
        // Nothing is stored yet, so these are the defaults.
        assertArrayEquals(new boolean[] {false, false, true}, new boolean[] {activity.arabicCheck.isChecked(),
            activity.dateCheck.isChecked(), activity.dailyCheck.isChecked()});
        assertEquals(0, activity.reminderSpinner.getSelectedItemPosition());
        assertEquals(51, activity.opacitySeek.getProgress());
        prefs.edit().putBoolean("notify", true).putBoolean("notify_times", false).putInt("reminder_minutes", 10)
            .putInt("opacity", 60).apply();
        // A new activity is needed because values are read only when it is set up.
        activity = start();
        assertTrue(activity.silentCheck.isChecked());
        assertFalse(activity.timesCheck.isChecked());
        // A stored 10 minutes selects spinner position 2.
        assertEquals(2, activity.reminderSpinner.getSelectedItemPosition());
        assertEquals(25, activity.opacitySeek.getProgress());
    }

    @Test public void buttonsOpenToolsAndExactAlarmPage() {
        HomeActivity activity = start();
        // A null tool (button 2) puts no extra and "ramadan" goes with button 3. Both open
        // PrayerToolsActivity and differ only in the extra.
        for (String tool : new String[] {null, "ramadan"}) {
            click(activity, tool == null ? 2 : 3);
            // getNextStartedActivity consumes the intent, so each pass sees only its own.
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(PrayerToolsActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(tool, intent.getStringExtra("tool"));
        }

        // While exact alarms are denied, the button opens the system page for this package and
        // shows no toast.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        click(activity, 1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, intent.getAction());
        assertEquals("package:" + app.getPackageName(), intent.getDataString());
        assertNull(ShadowToast.getLatestToast());
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        click(activity, 1);
        // Once they are allowed, no activity is started and a toast confirms it instead.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("التنبيهات الدقيقة متاحة", ShadowToast.getTextOfLatestToast());
    }
}
