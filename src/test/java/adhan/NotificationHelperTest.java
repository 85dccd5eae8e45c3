/*
 * Issue 4, jobs 1, 3 and 4: the prayer strip, the verse of the quarter hour and the dhikr reminder,
 * each posted by updateNotifications and checked in the inflated views.
 */
package adhan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.mivirex.ayat.audio.AyatMediaService;
import com.mivirex.ayat.nativeapp.AyahShareActivity;
import com.mivirex.ayat.nativeapp.HybridActivity;
import com.mivirex.ayat.prayer.PrayerUpdates;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
    private final SharedPreferences prayer = app.getSharedPreferences("prayer", 0);

    @Before public void allowNotifications() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    static View inflate(RemoteViews views) {
        return views.apply(RuntimeEnvironment.getApplication(), new FrameLayout(RuntimeEnvironment.getApplication()));
    }

    static CharSequence description(View root, int id) {
        return root.findViewById(id).getContentDescription();
    }

    /** Saves Mecca as HybridActivity does. */
    static PrayerConfig saveMecca(SharedPreferences prayer) {
        prayer.edit().putString("latitude", "21.4225").putString("longitude", "39.8262")
                .putString("zone", "Asia/Riyadh").putString("method", "MAKKAH").putBoolean("hanafi", false).apply();
        return new PrayerConfig(21.4225, 39.8262, ZoneId.of("Asia/Riyadh"), CalculationParameters.MAKKAH, false);
    }

    @Test public void prayerStripCountsDownToTheNextPrayerAndListsTheDay() {
        PrayerConfig config = saveMecca(prayer);
        NotificationHelper.updateNotifications(app);
        DailySchedule schedule = PrayerCalculator.computeSchedule(config, Instant.now());
        Notification strip = notifications.getNotification(856);
        assertEquals("prayer_strip_channel", strip.getChannelId());
        assertTrue((strip.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        View countdown = inflate(strip.contentView);
        assertEquals(0x7f090018, strip.contentView.getLayoutId());
        assertEquals(schedule.next().prayer().label, description(countdown, 0x7f070092));
        long remaining = schedule.next().time().toInstant().toEpochMilli() - System.currentTimeMillis();
        for (int id : new int[] {0x7f070090, 0x7f070091}) {
            Chronometer chronometer = countdown.findViewById(id);
            assertTrue(chronometer.isCountDown());
            assertEquals(SystemClock.elapsedRealtime() + remaining, chronometer.getBase(), 5000);
        }

        View rows = inflate(strip.bigContentView);
        for (Prayer p : Prayer.values()) {
            int i = p.ordinal();
            assertEquals(p.label, description(rows, NotificationHelper.nameIds[i]));
            assertEquals(schedule.prayers().get(i).time().format(NotificationHelper.timeFormat),
                    description(rows, NotificationHelper.timeIds[i]));
            assertEquals(p == schedule.next().prayer(), rows.findViewById(NotificationHelper.highlightIds[i]).getBackground() != null);
        }
        assertEquals(schedule.date().format(DateTimeFormatter.ofPattern("dd-MM-uuuu")), ((TextView) rows.findViewById(0x7f070069)).getText().toString());
        assertTrue(((TextView) rows.findViewById(0x7f07006a)).getText().toString().matches("14\\d\\d-\\d\\d-\\d\\d"));
        assertFalse(((TextView) rows.findViewById(0x7f07007f)).getText().toString().isEmpty());
    }

    @Test public void stripUsesTodaysPageTimesAndObeysItsSwitches() {
        // An offset that puts the page's clock at noon, so Asr at 15:00 is next, three hours away.
        int utcMinutes = LocalTime.now(ZoneOffset.UTC).toSecondOfDay() / 60;
        int offset = 720 - utcMinutes;
        ZoneOffset zone = ZoneOffset.ofTotalSeconds(offset * 60);
        String[] times = {"05:00", "11:00", "15:00", "18:00", "20:00"};
        SharedPreferences page = app.getSharedPreferences("page_prayers", 0);
        SharedPreferences.Editor editor = page.edit().putBoolean("from_salah", true).putInt("offset", offset)
                .putString("date", LocalDate.now(zone).toString());
        for (Prayer p : Prayer.values()) editor.putString(p.name(), times[p.ordinal()]);
        editor.apply();
        NotificationHelper.updateNotifications(app);
        Notification strip = notifications.getNotification(856);
        View countdown = inflate(strip.contentView);
        assertEquals(Prayer.ASR.label, description(countdown, 0x7f070092));
        assertEquals(SystemClock.elapsedRealtime() + 3 * 3600_000L,
                ((Chronometer) countdown.findViewById(0x7f070090)).getBase(), 120_000);
        View rows = inflate(strip.bigContentView);
        assertEquals("18:00", description(rows, NotificationHelper.timeIds[Prayer.MAGHRIB.ordinal()]));
        assertNotNull(rows.findViewById(NotificationHelper.highlightIds[Prayer.ASR.ordinal()]).getBackground());

        // Yesterday's page times and no config: nothing to show.
        page.edit().putString("date", LocalDate.now(zone).minusDays(1).toString()).apply();
        NotificationHelper.updateNotifications(app);
        assertNull(notifications.getNotification(856));

        // Without the permission nothing changes, not even with the strip switched off.
        page.edit().putString("date", LocalDate.now(zone).toString()).apply();
        NotificationHelper.updateNotifications(app);
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        prayer.edit().putBoolean("notify_times", false).apply();
        NotificationHelper.updateNotifications(app);
        assertNotNull(notifications.getNotification(856));
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationHelper.updateNotifications(app);
        assertNull(notifications.getNotification(856));
    }

    /** The line of the bundled text and the surah name that the seed picks: {text, "name · ayah"}. */
    static String[] verseOfSeed(long seed) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int index = (int) Math.floorMod(53L * seed, 6236L);
        try (BufferedReader quran = new BufferedReader(new InputStreamReader(app.getAssets().open("quran-uthmani.tsv"), StandardCharsets.UTF_8));
             BufferedReader names = new BufferedReader(new InputStreamReader(app.getAssets().open("surah-index.json"), StandardCharsets.UTF_8))) {
            String line = quran.lines().skip(index).findFirst().get();
            String[] ref = line.substring(0, line.indexOf('\t')).split(":");
            String name = new JSONArray(names.lines().reduce("", String::concat)).getString(Integer.parseInt(ref[0]) - 1);
            return new String[] {line.substring(line.indexOf('\t') + 1), name + " · " + ref[1]};
        }
    }

    static Intent click(View root, int id) {
        root.findViewById(id).performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return started != null ? started : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
    }

    @Test public void verseOfTheQuarterHourShowsARealVerseAndItsButtonsWork() throws Exception {
        NotificationHelper.updateNotifications(app);
        SharedPreferences ayah = app.getSharedPreferences("hourly_ayah", 0);
        long seed = ayah.getLong("verse_seed", -1);
        assertEquals(System.currentTimeMillis() / 900_000, seed, 1);
        String[] verse = verseOfSeed(seed);
        Notification n = notifications.getNotification(853);
        assertEquals(verse[0], n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(verse[1], n.extras.getString(Notification.EXTRA_TITLE));
        View compact = inflate(n.contentView);
        assertEquals(verse[0], description(compact, 0x7f070061));
        assertEquals(1, ((ViewGroup) compact.findViewById(0x7f070061)).getChildCount());
        assertEquals(View.GONE, compact.findViewById(0x7f07002f).getVisibility());

        // The share and save buttons open AyahShareActivity with this verse; the title opens the app at it.
        View expanded = inflate(n.bigContentView);
        Intent share = click(expanded, 0x7f07005f);
        assertEquals(AyahShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(verse[0], share.getStringExtra("verse_text"));
        assertEquals(verse[1], share.getStringExtra("verse_reference"));
        assertFalse(share.hasExtra("save_ayah"));
        assertTrue(click(expanded, 0x7f07005e).getBooleanExtra("save_ayah", false));
        Intent open = click(expanded, 0x7f070060);
        assertEquals(HybridActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(share.getIntExtra("chapter", 0), open.getIntExtra("chapter", -1));
        assertEquals(share.getIntExtra("ayah", 0), open.getIntExtra("ayah", -1));

        // READ_VERSE opens the same verse in the compact view: title shown, size-20 lines.
        Intent read = click(compact, 0x7f070096);
        assertEquals(PrayerUpdates.class.getName(), read.getComponent().getClassName());
        new PrayerUpdates().onReceive(app, read);
        n = notifications.getNotification(853);
        compact = inflate(n.contentView);
        assertEquals(View.VISIBLE, compact.findViewById(0x7f07002f).getVisibility());
        assertEquals(verse[1], ((TextView) compact.findViewById(0x7f07002f)).getText().toString());
        assertEquals(0, ayah.getInt("compact_page", -1));
        // The expanded read pages on in the big view.
        read = shadowOf(n.contentIntent).getSavedIntent();
        assertTrue(read.getBooleanExtra("expanded", false));
        new PrayerUpdates().onReceive(app, read);
        assertEquals(0, ayah.getInt("expanded_page", -1));
        assertEquals(0, ayah.getInt("compact_page", -1));

        // SHUFFLE_VERSE shows another verse, which stays for the rest of the slot.
        shadowOf(app).clearBroadcastIntents();
        new PrayerUpdates().onReceive(app, click(inflate(n.bigContentView), 0x7f070062));
        String[] other = verseOfSeed(seed + 1);
        assertNotEquals(verse[0], other[0]);
        assertEquals(other[0], notifications.getNotification(853).extras.getString(Notification.EXTRA_TEXT));
        NotificationHelper.updateNotifications(app);
        assertEquals(other[0], notifications.getNotification(853).extras.getString(Notification.EXTRA_TEXT));
        // A new slot picks again.
        ayah.edit().putLong("last_ayah_slot", 0).apply();
        NotificationHelper.updateNotifications(app);
        assertEquals(verseOfSeed(System.currentTimeMillis() / 900_000)[0], notifications.getNotification(853).extras.getString(Notification.EXTRA_TEXT));

        prayer.edit().putBoolean("notify_daily", false).apply();
        NotificationHelper.updateNotifications(app);
        assertNull(notifications.getNotification(853));
        assertNull(notifications.getNotification(854));
    }

    @Test public void dhikrReminderIsPostedWhenAbsentAndStartsTheReciter() {
        NotificationHelper.updateNotifications(app);
        Notification reminder = notifications.getNotification(854);
        assertEquals("ayat-dhikr-reminder", reminder.getChannelId());
        View views = inflate(reminder.contentView);
        assertEquals("تشغيل قارئ عشوائي", description(views, 0x7f070030));
        assertEquals(View.VISIBLE, views.findViewById(0x7f070033).getVisibility());
        assertEquals(View.GONE, views.findViewById(0x7f070031).getVisibility());
        views.findViewById(0x7f070030).performClick();
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(AyatMediaService.class.getName(), play.getComponent().getClassName());
        assertEquals("com.mivirex.ayat.REMINDER_PLAY", play.getAction());

        // A reminder already showing is kept, and none is posted while one plays.
        app.getSystemService(NotificationManager.class).notify(854, NotificationHelper.buildDhikrNotification(app, true));
        NotificationHelper.updateNotifications(app);
        assertEquals("إيقاف التلاوة", description(inflate(notifications.getNotification(854).contentView), 0x7f070030));
        app.getSystemService(NotificationManager.class).cancel(854);
        AyatMediaService.reminderActive = true;
        try {
            NotificationHelper.updateNotifications(app);
            assertNull(notifications.getNotification(854));
        } finally {
            AyatMediaService.reminderActive = false;
        }
    }
}
