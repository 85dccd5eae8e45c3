/*
 * The prayer strip, the verse of the quarter hour and the dhikr reminder,
 * each posted by updateNotifications and checked in the inflated views.
 */
package adhan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.mivirex.ayat.audio.AyatMediaService;
import com.mivirex.ayat.nativeapp.AyahShareActivity;
import com.mivirex.ayat.nativeapp.HybridActivity;
import settings.PrayerSettings;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {
    /**
     * Robolectric's application for this test, which is the context passed to every
     * NotificationHelper call and the source of the shadows below.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the notification service, so a test can read back what updateNotifications posted
     * by id; getNotification gives null when nothing is posted under that id, which the assertNull
     * checks rely on.
     */
    private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
    /**
     * Mode 0 is MODE_PRIVATE; this file holds the saved location and the notify_times and
     * notify_daily switches that updateNotifications reads.
     */
    private final SharedPreferences prayer = app.getSharedPreferences("prayer", 0);

    /**
     * Runs before each test, because without this permission updateNotifications leaves every
     * notification as it is (shown in the second test), so nothing would be posted.
     */
    @Before public void allowNotifications() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * Applies the RemoteViews into a throwaway FrameLayout parent to get real views: ids can then
     * be looked up and clicks fire the attached PendingIntents against the shadow application.
     */
    public static View inflate(RemoteViews views) {
        return views.apply(RuntimeEnvironment.getApplication(), new FrameLayout(RuntimeEnvironment.getApplication()));
    }

    /**
     * Image views carry their text as a content description, so anything that is not a TextView is
     * read that way; String.valueOf turns a missing description into the text "null".
     */
    static String text(View root, int id) {
        View view = root.findViewById(id);
        return String.valueOf(view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription());
    }

    /** Saves Mecca as HybridActivity does. */
    public static void saveMecca(SharedPreferences prayer) {
        // apply() writes to disk in the background, but the in-memory values change at once, so
        // the next updateNotifications call in the same test already sees this location.
        prayer.edit().putString("latitude", "21.4225").putString("longitude", "39.8262")
                .putString("zone", "Asia/Riyadh").putString("method", "MAKKAH").apply();
    }

    @Test public void prayerStripCountsDownToTheNextPrayerAndListsTheDay() {
        saveMecca(prayer);
        NotificationHelper.updateNotifications(app);
        // The expected schedule is computed separately from the same saved config, so each value
        // in the strip can be compared against it.
        DailySchedule schedule = PrayerCalculator.computeSchedule(new PrayerSettings(app).getConfig(), Instant.now());
        Notification strip = notifications.getNotification(856);
        assertEquals("prayer_strip_channel", strip.getChannelId());

        View countdown = inflate(strip.contentView);
        assertEquals(schedule.next().prayer().label, text(countdown, 0x7f070092));
        // Milliseconds until the next prayer by the wall clock; a Chronometer's base uses the
        // elapsedRealtime clock, so the expected base is elapsedRealtime plus this gap. For
        // example, a prayer 90 minutes away gives a base 5,400,000 ms after the current
        // elapsedRealtime, and one minute of slack is allowed.
        long remaining = schedule.next().time().toInstant().toEpochMilli() - System.currentTimeMillis();
        // Both chronometers in the compact layout must count down to the same base.
        for (int id : new int[] {0x7f070090, 0x7f070091}) {
            Chronometer chronometer = countdown.findViewById(id);
            assertTrue(chronometer.isCountDown());
            assertEquals(SystemClock.elapsedRealtime() + remaining, chronometer.getBase(), 60_000);
        }

        View rows = inflate(strip.bigContentView);
        for (Prayer p : Prayer.values()) {
            // The ordinal indexes nameIds, timeIds, highlightIds and schedule.prayers() alike, so
            // all four must follow the order of Prayer.values().
            int i = p.ordinal();
            assertEquals(p.label, text(rows, NotificationHelper.nameIds[i]));
            assertEquals(schedule.prayers().get(i).time().format(NotificationHelper.timeFormat), text(rows, NotificationHelper.timeIds[i]));
            // Only the row of the next prayer may have a background; every other row must have
            // none.
            assertEquals(p == schedule.next().prayer(), rows.findViewById(NotificationHelper.highlightIds[i]).getBackground() != null);
        }
        // The day's date in day-month-year order; uuuu is the proleptic year field.
        assertEquals(schedule.date().format(DateTimeFormatter.ofPattern("dd-MM-uuuu")), text(rows, 0x7f070069));
        // A second date in year-month-day order whose year is between 1400 and 1499.
        assertTrue(text(rows, 0x7f07006a).matches("14\\d\\d-\\d\\d-\\d\\d"));
        assertFalse(text(rows, 0x7f07007f).isEmpty());
    }

    @Test public void stripUsesTodaysPageTimesAndObeysItsSwitches() {
        // An offset that puts the page's clock at noon, so Asr at 15:00 is next, three hours away.
        int offset = 720 - LocalTime.now(ZoneOffset.UTC).toSecondOfDay() / 60;
        // The offset is in minutes and ranges from -719 to 720, well inside ZoneOffset's ±18 hour
        // limit. For example, at 09:30 UTC (570 minutes) it is 150, giving +02:30 and a page clock
        // of 12:00; at 20:00 UTC (1200 minutes) it is -480, giving -08:00.
        ZoneOffset zone = ZoneOffset.ofTotalSeconds(offset * 60);
        // One time per prayer in enum order; the first entry after noon is 15:00, which makes Asr
        // the next prayer.
        String[] times = {"05:00", "11:00", "15:00", "18:00", "20:00"};
        SharedPreferences page = app.getSharedPreferences("page_prayers", 0);
        // The date is today as seen in the page's own offset; only with today's date are the page
        // times used, as the yesterday case below shows.
        SharedPreferences.Editor editor = page.edit().putBoolean("from_salah", true).putInt("offset", offset)
                .putString("date", LocalDate.now(zone).toString());
        // Keys are the enum constant names, such as ASR.
        for (Prayer p : Prayer.values()) editor.putString(p.name(), times[p.ordinal()]);
        editor.apply();
        NotificationHelper.updateNotifications(app);
        Notification strip = notifications.getNotification(856);
        View countdown = inflate(strip.contentView);
        assertEquals(Prayer.ASR.label, text(countdown, 0x7f070092));
        // The division by 60 above drops seconds, so the page clock can be up to 59 seconds past
        // noon and Asr slightly under three hours away; the two-minute slack covers that.
        assertEquals(SystemClock.elapsedRealtime() + 3 * 3600_000L, ((Chronometer) countdown.findViewById(0x7f070090)).getBase(), 120_000);
        View rows = inflate(strip.bigContentView);
        // The page's time string is shown as given.
        assertEquals("18:00", text(rows, NotificationHelper.timeIds[Prayer.MAGHRIB.ordinal()]));
        assertNotNull(rows.findViewById(NotificationHelper.highlightIds[Prayer.ASR.ordinal()]).getBackground());

        // Yesterday's page times and no config: nothing to show.
        page.edit().putString("date", LocalDate.now(zone).minusDays(1).toString()).apply();
        // This test never saves a location, so with stale page times the strip posted above is
        // cancelled rather than left showing old times.
        NotificationHelper.updateNotifications(app);
        assertNull(notifications.getNotification(856));

        // Without the permission nothing changes, not even with the strip switched off.
        page.edit().putString("date", LocalDate.now(zone).toString()).apply();
        // Today's date is restored and the strip posted again before the permission is taken away.
        NotificationHelper.updateNotifications(app);
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        prayer.edit().putBoolean("notify_times", false).apply();
        NotificationHelper.updateNotifications(app);
        assertNotNull(notifications.getNotification(856));
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationHelper.updateNotifications(app);
        // Once the permission is back, the notify_times switch that was turned off while it was
        // denied takes effect and the strip is cancelled.
        assertNull(notifications.getNotification(856));
    }

    /** The verse that the seed picks, read from the bundled text: {text, "surah name · ayah"}. */
    String[] verseOfSeed(long seed) throws Exception {
        String line = new String(app.getAssets().open("quran-uthmani.tsv").readAllBytes(), StandardCharsets.UTF_8)
                .split("\n")[(int) Math.floorMod(53L * seed, 6236L)];
        String[] ref = line.substring(0, line.indexOf('\t')).split(":");
        // The surah names are a JSON array indexed from 0, so surah number 1 reads entry 0.
        JSONArray names = new JSONArray(new String(app.getAssets().open("surah-index.json").readAllBytes(), StandardCharsets.UTF_8));
        // The title joins the surah name and ayah number with " · ", the same form the
        // notification's EXTRA_TITLE is compared against.
        return new String[] {line.substring(line.indexOf('\t') + 1), names.getString(Integer.parseInt(ref[0]) - 1) + " · " + ref[1]};
    }

    String shownVerse() {
        return notifications.getNotification(853).extras.getString(Notification.EXTRA_TEXT);
    }

    /** The activity started or the broadcast sent (delivered when the looper idles) by a click. */
    Intent click(View root, int id) {
        // Old broadcasts are cleared first so that get(0) below is the one sent by this click.
        shadowOf(app).clearBroadcastIntents();
        root.findViewById(id).performClick();
        // An activity start takes priority; only when no activity was started is the click's
        // broadcast returned.
        Intent started = shadowOf(app).getNextStartedActivity();
        return started != null ? started : shadowOf(app).getBroadcastIntents().get(0);
    }

    @Test public void verseOfTheQuarterHourShowsARealVerseAndItsButtonsWork() throws Exception {
        // No location is saved in this test, yet the verse notification is still posted.
        NotificationHelper.updateNotifications(app);
        SharedPreferences ayah = app.getSharedPreferences("hourly_ayah", 0);
        long seed = ayah.getLong("verse_seed", -1);
        // The seed is the number of the current quarter-hour slot, milliseconds divided by
        // 900,000; for example 1,800,000 ms is slot 2. A tolerance of one covers a slot boundary
        // passing between the update and this check.
        assertEquals(System.currentTimeMillis() / 900_000, seed, 1);
        String[] verse = verseOfSeed(seed);
        Notification n = notifications.getNotification(853);
        assertEquals(verse[0], shownVerse());
        assertEquals(verse[1], n.extras.getString(Notification.EXTRA_TITLE));
        View compact = inflate(n.contentView);
        // In the compact layout this view stays hidden until the verse has been read through
        // READ_VERSE.
        assertEquals(View.GONE, compact.findViewById(0x7f07002f).getVisibility());

        // Share and save open AyahShareActivity with this verse; the title opens the app at it.
        View expanded = inflate(n.bigContentView);
        Intent share = click(expanded, 0x7f07005f);
        assertEquals(AyahShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(verse[0], share.getStringExtra("verse_text"));
        // The save button sends the same kind of intent with save_ayah set to true.
        assertTrue(click(expanded, 0x7f07005e).getBooleanExtra("save_ayah", false));
        Intent open = click(expanded, 0x7f070060);
        assertEquals(HybridActivity.class.getName(), open.getComponent().getClassName());
        // The defaults differ (0 and -1), so this check fails unless both intents actually carry
        // the same ayah extra.
        assertEquals(share.getIntExtra("ayah", 0), open.getIntExtra("ayah", -1));

        // READ_VERSE opens the same verse in the compact view with its title; then the big view pages on.
        assertEquals("com.mivirex.ayat.READ_VERSE", click(compact, 0x7f070096).getAction());
        // Idling the main looper delivers the READ_VERSE broadcast, whose handling posts
        // notification 853 again.
        shadowOf(Looper.getMainLooper()).idle();
        // The notification is fetched again because the posted object has been replaced.
        n = notifications.getNotification(853);
        assertEquals(View.VISIBLE, inflate(n.contentView).findViewById(0x7f07002f).getVisibility());
        assertEquals(verse[0], shownVerse());
        // Sending contentIntent stands for a tap on the notification body; afterwards the stored
        // expanded_page must be 0, where -1 would mean it was never written.
        n.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ayah.getInt("expanded_page", -1));

        // SHUFFLE_VERSE shows another verse, which stays for the rest of the slot; a new slot picks again.
        assertEquals("com.mivirex.ayat.SHUFFLE_VERSE", click(inflate(n.bigContentView), 0x7f070062).getAction());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(verseOfSeed(seed + 1)[0], shownVerse());
        NotificationHelper.updateNotifications(app);
        // An ordinary update in the same slot keeps the shuffled verse instead of picking again.
        assertEquals(verseOfSeed(seed + 1)[0], shownVerse());
        // Setting the stored slot to 0 makes it differ from the current slot, so the next update
        // treats the slot as new and picks by the current slot number.
        ayah.edit().putLong("last_ayah_slot", 0).apply();
        NotificationHelper.updateNotifications(app);
        assertEquals(verseOfSeed(System.currentTimeMillis() / 900_000)[0], shownVerse());

        // The one notify_daily switch governs both notification 853 and notification 854.
        prayer.edit().putBoolean("notify_daily", false).apply();
        NotificationHelper.updateNotifications(app);
        assertNull(notifications.getNotification(853));
        assertNull(notifications.getNotification(854));
    }

    @Test public void dhikrReminderIsPostedWhenAbsentAndStartsTheReciter() {
        NotificationHelper.updateNotifications(app);
        Notification reminder = notifications.getNotification(854);
        View views = inflate(reminder.contentView);
        // The label of a reminder posted by the update, which differs from the label of one built
        // with true below.
        assertEquals("تشغيل قارئ عشوائي", text(views, 0x7f070030));
        views.findViewById(0x7f070030).performClick();
        // The button's PendingIntent starts AyatMediaService as a service, not an activity, so it
        // is read from the started services.
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(AyatMediaService.class.getName(), play.getComponent().getClassName());
        assertEquals("com.mivirex.ayat.REMINDER_PLAY", play.getAction());

        // One already showing is kept, and none is posted while one plays.
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // A reminder built with true is posted directly, so the update below finds one already
        // showing.
        manager.notify(854, NotificationHelper.buildDhikrNotification(app, true));
        NotificationHelper.updateNotifications(app);
        // The label is still that of the reminder posted directly, so the update did not replace
        // it.
        assertEquals("إيقاف التلاوة", text(inflate(notifications.getNotification(854).contentView), 0x7f070030));
        // Cancelled so that only reminderActive can explain why the next update posts nothing.
        manager.cancel(854);
        AyatMediaService.reminderActive = true;
        try {
            NotificationHelper.updateNotifications(app);
            assertNull(notifications.getNotification(854));
        } finally {
            // The flag is static and would outlive this test, so it is reset even when the
            // assertion fails.
            AyatMediaService.reminderActive = false;
        }
    }
}
