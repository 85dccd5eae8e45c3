/*
 * The strip's toggle broadcast; the prayer and reminder alarms, what
 * PrayerUpdates does when they fire, and AdhanService playing the call; the page's
 * times drive the prayer alarm, and the verse alarm of the quarter hour.
 */
package com.mivirex.ayat.prayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import adhan.DailySchedule;
import adhan.NotificationHelper;
import adhan.NotificationHelperTest;
import adhan.Prayer;
import adhan.PrayerCalculator;
import adhan.PrayerTime;
import settings.PrayerSettings;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PrayerUpdatesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    private final ShadowAudioManager audio = shadowOf(app.getSystemService(AudioManager.class));
    private final SharedPreferences prayer = app.getSharedPreferences("prayer", 0);
    /**
     * Gets the shadow of every MediaPlayer created during the test, in creation order, through the
     * listener set in allow(); the tests read the first call's player at index 0.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    /**
     * Runs before each test. It grants the notification permission and allows exact alarms. It
     * also turns the daily verse off, since that setting alone sets an alarm, which would
     * otherwise show up among the prayer alarms the tests count.
     */
    @Before public void allow() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        prayer.edit().putBoolean("notify_daily", false).apply();
        // Every call lasts three seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // The listener is static on ShadowMediaPlayer, so it is set again before each test to feed
        // this instance's list.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    /**
     * Runs the tasks queued on the main looper, so broadcasts, receivers and posted work have
     * finished before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The strip is notification 856. Its content intent flips "show_times_on_top" and swaps the
     * collapsed layout, while the expanded view keeps the first layout.
     */
    @Test public void toggleSwapsTheStripViews() throws Exception {
        NotificationHelperTest.saveMecca(prayer);
        NotificationHelper.updateNotifications(app);
        Notification strip = notifications.getNotification(856);
        assertEquals(0x7f090018, strip.contentView.getLayoutId());

        // Sending the content intent only queues the toggle broadcast; idle() delivers it before
        // the preferences and the reposted strip are read.
        strip.contentIntent.send();
        idle();
        assertTrue(app.getSharedPreferences("page_prayers", 0).getBoolean("show_times_on_top", false));
        // The strip is fetched again because the toggle posts a new notification; the object read
        // before still holds the old views.
        strip = notifications.getNotification(856);
        assertEquals(0x7f090016, strip.contentView.getLayoutId());
        assertEquals(0x7f090018, strip.bigContentView.getLayoutId());
        // The rows view's own toggle area flips it back.
        NotificationHelperTest.inflate(strip.contentView).findViewById(0x7f070052).performClick();
        idle();
        assertEquals(0x7f090018, notifications.getNotification(856).contentView.getLayoutId());
    }

    /** Saves a location whose next prayer is at least 20 minutes away and returns that prayer. */
    private PrayerTime saveLocationWithTimeToSpare() {
        // Tries zone offsets -9, -3, 3, 9, 15 hours and so on, with the longitude at 15 degrees
        // per hour so the zone's clock tracks the sun. Each step moves the next prayer by six
        // hours. For example, hours = -9 saves longitude "-135.0" and zone "-09:00", since %+03d
        // gives a sign and two digits. There is no upper bound: the loop runs until some offset
        // meets the 20-minute test.
        for (int hours = -9; ; hours += 6) {
            prayer.edit().putString("latitude", "21.4").putString("longitude", Double.toString(hours * 15.0))
                    .putString("zone", String.format("%+03d:00", hours)).putString("method", "MWL").apply();
            // The schedule is computed from the same settings object the app reads, so the prayer
            // returned is the one scheduleAlarms will target.
            DailySchedule schedule = PrayerCalculator.computeSchedule(new PrayerSettings(app).getConfig(), Instant.now());
            // Twenty minutes leaves room for the 10- and 15-minute reminders the tests set, so
            // those alarms still fall in the future.
            if (Duration.between(Instant.now(), schedule.next().time()).toMinutes() >= 20) {
                return schedule.next();
            }
        }
    }

    @Test public void alarmsAreSetAtTheNextPrayerAndBeforeIt() {
        PrayerUpdates.scheduleAlarms(app);
        // No location has been saved and the verse is off, so nothing is scheduled.
        assertNull(alarms.peekNextScheduledAlarm());

        PrayerTime next = saveLocationWithTimeToSpare();
        prayer.edit().putInt("reminder_minutes", 10).apply();
        PrayerUpdates.scheduleAlarms(app);
        // With a 10-minute reminder there are two alarms: one at the prayer and one before it.
        // Both go to the PrayerUpdates receiver and name the prayer.
        assertEquals(2, alarms.getScheduledAlarms().size());
        long at = next.time().toInstant().toEpochMilli();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            assertEquals(PrayerUpdates.class.getName(), intent.getComponent().getClassName());
            assertEquals(next.prayer().name(), intent.getStringExtra("prayer"));
            // The reminder's trigger is 600_000 ms, that is 10 minutes, before the prayer; the
            // other alarm fires at the prayer time itself.
            assertEquals(PrayerUpdates.REMINDER_ALARM.equals(intent.getAction()) ? at - 600_000 : at, alarm.triggerAtTime);
        }

        prayer.edit().putInt("reminder_minutes", 0).apply();
        PrayerUpdates.scheduleAlarms(app);
        // The count falls from two to one, so scheduling again replaces the earlier alarms rather
        // than adding to them; a zero reminder sets no reminder alarm.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        PrayerUpdates.scheduleAlarms(app);
        // Without exact-alarm access no prayer alarm is set, and none of the earlier ones is left.
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test public void prayerAlarmRefreshesReschedulesAndCallsTheAdhan() {
        PrayerTime next = saveLocationWithTimeToSpare();
        PrayerUpdates.scheduleAlarms(app);
        // Fires the earliest alarm; idle() lets the receiver refresh the strip and schedule again.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        idle();
        // "notify" is off: refreshed and rescheduled, but no call.
        assertNotNull(notifications.getNotification(856));
        assertNotNull(alarms.peekNextScheduledAlarm());
        // With "notify" unset, no service is started, so no call is played.
        assertNull(shadowOf(app).getNextStartedService());

        prayer.edit().putBoolean("notify", true).putInt("reminder_minutes", 15).apply();
        PrayerUpdates.scheduleAlarms(app);
        // Fires every alarm, the 15-minute reminder and the prayer alarm alike, before idling
        // once.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            alarms.fireAlarm(alarm);
        }
        idle();
        // Notification 857 is the reminder. Its title is the prayer's label and its text gives the
        // 15 minutes.
        Notification reminder = notifications.getNotification(857);
        assertEquals(next.prayer().label, reminder.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("قبل 15 دقيقة", reminder.extras.getString(Notification.EXTRA_TEXT));

        // The service posts the prayer's alert, plays the call with focus and stops at its end.
        Intent call = shadowOf(app).getNextStartedService();
        assertEquals(AdhanService.class.getName(), call.getComponent().getClassName());
        // Runs the service with the very intent the receiver started, calling create and then
        // startCommand with flags 0 and start id 1.
        ServiceController<AdhanService> controller = Robolectric.buildService(AdhanService.class, call).create().startCommand(0, 1);
        Notification alert = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals(next.prayer().vocalizedLabel, alert.extras.getString(Notification.EXTRA_TITLE));
        // Idling lets the player prepare and start under the three-second media info set in
        // allow().
        idle();
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());
        // Four seconds passes the three-second call, so the completion runs and the service stops
        // itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        // Destroying the service releases the player, which reaches END, and gives back the focus
        // request it made.
        controller.destroy();
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertEquals(audio.getLastAudioFocusRequest().audioFocusRequest, audio.getLastAbandonedAudioFocusRequest());
    }

    /** Delivers an alarm as Android does: it is taken off and a copy of its intent is broadcast. */
    private void deliver(ShadowAlarmManager.ScheduledAlarm alarm) {
        // The alarm is cancelled first so that peekNextScheduledAlarm afterwards shows only the
        // alarm the receiver sets on delivery.
        app.getSystemService(AlarmManager.class).cancel(alarm.operation);
        app.sendBroadcast(new Intent(shadowOf(alarm.operation).getSavedIntent()));
        idle();
    }

    /**
     * Returns the epoch milliseconds of a clock time on today's date in the zone. For example,
     * with zone +02:00, "12:10" gives today at 10:10 UTC.
     */
    private static long at(ZoneOffset zone, String time) {
        return LocalDate.now(zone).atTime(LocalTime.parse(time)).toInstant(zone).toEpochMilli();
    }

    @Test public void pageTimesSetThePrayerAlarmWithOrWithoutALocation() {
        // The page's clock at noon, its Dhuhr at 12:10.
        int offset = 720 - LocalTime.now(ZoneOffset.UTC).toSecondOfDay() / 60;
        ZoneOffset zone = ZoneOffset.ofTotalSeconds(offset * 60);
        SharedPreferences page = app.getSharedPreferences("page_prayers", 0);
        // The page's times count for the zone's own day, which is why the date uses that zone and
        // not UTC.
        page.edit().putBoolean("from_salah", true).putInt("offset", offset).putString("date", LocalDate.now(zone).toString())
                .putString("FAJR", "05:00").putString("DHUHR", "12:10").putString("ASR", "15:00")
                .putString("MAGHRIB", "18:00").putString("ISHA", "20:00").apply();
        PrayerUpdates.scheduleAlarms(app);
        // With no location the alarm still comes from the page's times: Dhuhr at 12:10 is the
        // first one after noon.
        assertEquals(at(zone, "12:10"), alarms.peekNextScheduledAlarm().triggerAtTime);
        NotificationHelperTest.saveMecca(prayer);
        PrayerUpdates.scheduleAlarms(app);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(at(zone, "12:10"), alarm.triggerAtTime);
        // Once a location is saved, the page's times still decide the alarm, and it stays a single
        // alarm.
        assertEquals(1, alarms.getScheduledAlarms().size());

        // Ten minutes on by the page's clock, the alarm comes: the strip counts to Asr, the next alarm.
        ZoneOffset later = ZoneOffset.ofTotalSeconds((offset + 10) * 60);
        // Moving the saved offset ten minutes on makes the page's clock read 12:10 as the alarm is
        // delivered, so Dhuhr has come and Asr is next.
        page.edit().putInt("offset", offset + 10).apply();
        deliver(alarm);
        // The strip's view 0x7f070092 carries the name of the prayer it counts down to as its
        // content description.
        assertEquals(Prayer.ASR.label, NotificationHelperTest.inflate(notifications.getNotification(856).contentView)
                .findViewById(0x7f070092).getContentDescription());
        alarm = alarms.peekNextScheduledAlarm();
        // The new alarm is read in the later zone, because the page's clock now runs ten minutes
        // ahead.
        assertEquals(at(later, "15:00"), alarm.triggerAtTime);
        assertEquals("ASR", shadowOf(alarm.operation).getSavedIntent().getStringExtra("prayer"));
    }

    @Test public void verseAlarmStandsAtTheNextQuarterHourWhileTheVerseIsOn() {
        // It needs neither a location nor exact-alarm access, only the verse switched on.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        PrayerUpdates.scheduleAlarms(app);
        // With the verse off and no exact-alarm access, no alarm stands.
        assertNull(alarms.peekNextScheduledAlarm());
        prayer.edit().putBoolean("notify_daily", true).apply();
        PrayerUpdates.scheduleAlarms(app);
        // The slot is the index of the current quarter hour since the epoch, in 900_000 ms steps.
        // For example, at 900_000 * k + 300_000 ms the slot is k and the alarm lands at 900_000 *
        // (k + 1).
        long slot = System.currentTimeMillis() / 900_000;
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals((slot + 1) * 900_000, alarm.triggerAtTime);

        // The last slot's verse is showing; the alarm shows this slot's and sets the next one.
        NotificationHelper.showAyahNotification(app, app.getSystemService(NotificationManager.class), slot - 1, slot - 1, -1, -1);
        deliver(alarm);
        // After delivery the stored verse seed moves to the current slot, and the verse
        // notification 853 is posted.
        assertEquals(slot, app.getSharedPreferences("hourly_ayah", 0).getLong("verse_seed", 0));
        assertNotNull(notifications.getNotification(853));
        // The clock has not reached the next boundary, so the alarm set on delivery stands at the
        // same next quarter hour.
        assertEquals((slot + 1) * 900_000, alarms.peekNextScheduledAlarm().triggerAtTime);
    }

    /**
     * Starts the call for Asr straight from an intent, with no alarm. Idling lets the focus
     * request and the player's preparation run before the test acts on them.
     */
    private AdhanService startAdhan() {
        AdhanService service = Robolectric.buildService(AdhanService.class, new Intent().putExtra("prayer", "ASR"))
                .create().startCommand(0, 1).get();
        idle();
        return service;
    }

    @Test public void adhanStopsOnErrorOnFocusLossAndWithoutFocus() {
        AdhanService failing = startAdhan();
        // An error reported by the player, with what 1 and extra 0, is enough to make the service
        // stop itself.
        players.get(0).invokeErrorListener(1, 0);
        assertTrue(shadowOf(failing).isStoppedBySelf());

        // Even a loss that would allow ducking stops the call.
        AdhanService interrupted = startAdhan();
        audio.getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertTrue(shadowOf(interrupted).isStoppedBySelf());

        // The next focus request is refused. The service stops, and since only two players exist
        // after three starts, it created no player for that call.
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        assertTrue(shadowOf(startAdhan()).isStoppedBySelf());
        assertEquals(2, players.size());
    }
}
