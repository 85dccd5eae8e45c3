/*
 * Receives the notification buttons (READ_VERSE, SHUFFLE_VERSE, TOGGLE_PRAYER_STRIP) and the
 * alarms. scheduleAlarms sets one exact alarm at the next prayer, by the strip's rule
 * (NotificationHelper.nextPrayer), and, when "reminder_minutes" is above 0, one that many minutes
 * before it; with "notify_daily" on, one inexact alarm at the start of the next 15-minute slot. At
 * the prayer alarm the notifications and widgets are refreshed, the next alarm is set and, with
 * "notify" on, AdhanService plays the call; at the reminder alarm a short alert is posted; at the
 * verse alarm the notifications are refreshed and the alarms set again.
 */
package com.mivirex.ayat.prayer;

import adhan.NotificationHelper;
import adhan.Prayer;
import adhan.PrayerCalculator;
import adhan.PrayerConfig;
import adhan.PrayerTime;
import app.widget.ReferenceWidgetProvider;
import settings.PrayerSettings;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.time.Instant;

public final class PrayerUpdates extends BroadcastReceiver {
    public static final String PRAYER_ALARM = "com.mivirex.ayat.PRAYER_ALARM";
    public static final String REMINDER_ALARM = "com.mivirex.ayat.PRAYER_REMINDER";
    public static final String VERSE_ALARM = "com.mivirex.ayat.VERSE_ALARM";

    /**
     * Replaces the alarms: the verse alarm while "notify_daily" is on, the one at the next prayer
     * and, when "reminder_minutes" is above 0 and that time is still ahead, the reminder. Without
     * page times or a saved config, or without exact-alarm access, the last two stay cancelled.
     */
    public static void scheduleAlarms(Context context) {
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        PrayerSettings settings = new PrayerSettings(context);
        PrayerConfig config = settings.getConfig();
        PendingIntent prayerAlarm = alarmIntent(context, PRAYER_ALARM, 861, null);
        PendingIntent reminderAlarm = alarmIntent(context, REMINDER_ALARM, 862, null);
        alarms.cancel(prayerAlarm);
        alarms.cancel(reminderAlarm);
        PendingIntent verseAlarm = alarmIntent(context, VERSE_ALARM, 872, null);
        if (settings.preferences.getBoolean("notify_daily", true)) {
            // The start of updateNotifications' next verse slot; an inexact alarm may come late.
            long slot = 15L * 60 * 1000;
            alarms.set(AlarmManager.RTC, (System.currentTimeMillis() / slot + 1) * slot, verseAlarm);
        } else {
            alarms.cancel(verseAlarm);
        }
        Instant now = Instant.now();
        PrayerTime next = NotificationHelper.nextPrayer(context,
                config == null ? null : PrayerCalculator.computeSchedule(config, now));
        if (next == null || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarms.canScheduleExactAlarms())) {
            return;
        }
        long at = next.time().toInstant().toEpochMilli();
        alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at,
                alarmIntent(context, PRAYER_ALARM, 861, next.prayer()));
        int minutes = settings.preferences.getInt("reminder_minutes", 0);
        long reminderAt = at - minutes * 60_000L;
        if (minutes > 0 && reminderAt > now.toEpochMilli()) {
            alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, reminderAt,
                    alarmIntent(context, REMINDER_ALARM, 862, next.prayer()));
        }
    }

    // The prayer rides along as an extra; FLAG_UPDATE_CURRENT lets each schedule replace it.
    private static PendingIntent alarmIntent(Context context, String action, int requestCode, Prayer prayer) {
        Intent intent = new Intent(context, PrayerUpdates.class).setAction(action);
        if (prayer != null) {
            intent.putExtra("prayer", prayer.name());
        }
        return PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        SharedPreferences ayahPrefs = context.getSharedPreferences("hourly_ayah", 0);
        switch (action) {
            case "com.mivirex.ayat.READ_VERSE": {
                // The same verse one page on: the compact page, or with "expanded" the big view's.
                int page = ayahPrefs.getInt("compact_page", -1);
                int expandPage = ayahPrefs.getInt("expanded_page", -1);
                if (intent.getBooleanExtra("expanded", false)) {
                    expandPage++;
                } else {
                    page++;
                }
                NotificationHelper.showAyahNotification(context, manager,
                        ayahPrefs.getLong("last_ayah_slot", 0), ayahPrefs.getLong("verse_seed", 0), page, expandPage);
                break;
            }
            case "com.mivirex.ayat.SHUFFLE_VERSE":
                // The next seed gives a verse 53 further on; the current slot is recorded, so
                // updateNotifications keeps this verse until the slot ends.
                NotificationHelper.showAyahNotification(context, manager,
                        System.currentTimeMillis() / (15L * 60 * 1000), ayahPrefs.getLong("verse_seed", 0) + 1, -1, -1);
                break;
            case "com.mivirex.ayat.TOGGLE_PRAYER_STRIP": {
                SharedPreferences pagePrefs = context.getSharedPreferences("page_prayers", 0);
                pagePrefs.edit().putBoolean("show_times_on_top", !pagePrefs.getBoolean("show_times_on_top", false)).apply();
                NotificationHelper.updateNotifications(context);
                break;
            }
            case PRAYER_ALARM:
                NotificationHelper.updateNotifications(context);
                for (int type = 0; type < ReferenceWidgetProvider.WIDGET_CLASSES.length; type++) {
                    ReferenceWidgetProvider.updateWidgetsOfType(context, type);
                }
                scheduleAlarms(context);
                if (new PrayerSettings(context).preferences.getBoolean("notify", false)) {
                    context.startForegroundService(new Intent(context, AdhanService.class)
                            .putExtra("prayer", intent.getStringExtra("prayer")));
                }
                break;
            case VERSE_ALARM:
                NotificationHelper.updateNotifications(context);
                scheduleAlarms(context);
                break;
            case REMINDER_ALARM: {
                int minutes = new PrayerSettings(context).preferences.getInt("reminder_minutes", 0);
                NotificationChannel channel = new NotificationChannel("ayat-prayer-reminder",
                        "تنبيه قبل الصلاة", NotificationManager.IMPORTANCE_HIGH);
                manager.createNotificationChannel(channel);
                manager.notify(857, NotificationHelper.createBuilder(context, "ayat-prayer-reminder")
                        .setContentTitle(Prayer.valueOf(intent.getStringExtra("prayer")).label)
                        .setContentText("قبل " + minutes + (minutes > 10 ? " دقيقة" : " دقائق"))
                        .setAutoCancel(true)
                        .build());
                break;
            }
        }
    }
}
