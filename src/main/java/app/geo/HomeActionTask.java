/*
 * Carries out actions from the home screen, selected by mode. Mode 0 checks exact-alarm access,
 * and modes 1 and 2 open PrayerToolsActivity, the latter with tool "ramadan". The default mode
 * reads the settings widgets, saves them to SharedPreferences, reschedules prayer alarms,
 * refreshes notifications and all widget types, and finally asks for notification permission when
 * it is needed.
 */
package app.geo;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import adhan.NotificationHelper;

import app.widget.ReferenceWidgetProvider;

import com.mivirex.ayat.nativeapp.HomeActivity;
import com.mivirex.ayat.nativeapp.PrayerToolsActivity;
import com.mivirex.ayat.prayer.PrayerUpdates;

public final class HomeActionTask implements Runnable {
	public final int mode;
	public final HomeActivity activity;
	public HomeActionTask(HomeActivity activity,int mode) {
		this.mode=mode;
		this.activity = activity;
	}
	@Override
	public final void run() {
		final HomeActivity activity = this.activity;
	switch(mode){
		
		case 0:
		// On Android 12 and later, missing exact-alarm access sends the user to that system
		// settings page for this package, and the confirmation toast is skipped.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			AlarmManager alarms = activity.getSystemService(AlarmManager.class);
			if (!alarms.canScheduleExactAlarms()) {
				activity.startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + activity.getPackageName())));
				return;
			}
		}
		Toast.makeText(activity, "التنبيهات الدقيقة متاحة", Toast.LENGTH_LONG).show();
		return;
		
		
		case 1:
		activity.startActivity(new Intent(activity, PrayerToolsActivity.class));
		return;
		
		case 2:
		activity.startActivity(new Intent(activity, PrayerToolsActivity.class).putExtra("tool", "ramadan"));
		return;
		
		
		default:

		boolean arabic = activity.arabicCheck.isChecked();
		// The stored opacity is offset by 35, so seek progress 0 is saved as 35 and progress 40 as
		// 75.
		int opacity = activity.opacitySeek.getProgress() + 35;
		boolean notify = activity.silentCheck.isChecked();
		((SharedPreferences) activity.settings.preferences).edit()
				.putBoolean("arabic", arabic)
				.putInt("opacity", opacity)
				.putBoolean("notify", notify)
				.apply();
		boolean notifyDate = activity.dateCheck.isChecked();
		boolean notifyTimes = activity.timesCheck.isChecked();
		boolean notifyDaily = activity.dailyCheck.isChecked();
		boolean countdown = activity.countdownCheck.isChecked();
		// Each spinner position is worth five minutes: position 0 saves 0 (no reminder) and
		// position 3 saves 15.
		int reminderMinutes = activity.reminderSpinner.getSelectedItemPosition() * 5;
		((SharedPreferences) activity.settings.preferences).edit()
				.putBoolean("notify_date", notifyDate)
				.putBoolean("notify_times", notifyTimes)
				.putBoolean("notify_daily", notifyDaily)
				.putBoolean("countdown", countdown)
				.putInt("reminder_minutes", reminderMinutes)
				.apply();
		// Alarms, notifications and widgets are refreshed only after both edits, so they run after
		// the new values are written.
		PrayerUpdates.scheduleAlarms(activity);
		NotificationHelper.updateNotifications(activity);
		// Widget types 0 through 3 are each updated.
		for (int type = 0; type < 4; type++) {
			ReferenceWidgetProvider.updateWidgetsOfType(activity, type);
		}

		// apply() updates the in-memory preferences immediately, so these reads see the values
		// just saved and the defaults never apply. Permission is requested on Android 13 and later
		// only when some notification feature is on and the permission is not yet granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
				&& (activity.silentCheck.isChecked()
						|| ((SharedPreferences) activity.settings.preferences).getBoolean("notify_date", false)
						|| ((SharedPreferences) activity.settings.preferences).getBoolean("notify_times", true)
						|| ((SharedPreferences) activity.settings.preferences).getBoolean("notify_daily", true)
						|| ((SharedPreferences) activity.settings.preferences).getInt("reminder_minutes", 0) > 0)
				&& activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
			activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 40);
		}}
		
	}
}
