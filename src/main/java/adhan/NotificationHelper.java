/*
 * Posts and refreshes three kinds of notification: an ongoing prayer strip with a countdown to the
 * next prayer and all five times, a verse chosen from a seed, and an ongoing dhikr reminder.
 * updateNotifications is the entry point. It checks permission and reads switches from
 * PrayerSettings. It takes times either from the cached "page_prayers" preferences, when they are
 * for today, or from PrayerCalculator. It then drives showAyahNotification,
 * buildDhikrNotification, fillPrayerRows and formatHijri, and every notification starts from
 * createBuilder. The "hourly_ayah" preferences are shared state: showAyahNotification records the
 * slot it used, and updateNotifications reads it so it does not pick again within the same
 * 15-minute slot.
 */
package adhan;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.icu.text.DateFormat;
import android.icu.text.SimpleDateFormat;
import android.icu.util.TimeZone;
import android.icu.util.ULocale;
import android.os.Build;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.RemoteViews;

import com.mivirex.ayat.audio.AyatMediaService;
import com.mivirex.ayat.nativeapp.AyahShareActivity;
import com.mivirex.ayat.nativeapp.HybridActivity;
import com.mivirex.ayat.prayer.PrayerUpdates;
import app.quran.PlaybackUtils;
import app.quran.VerseInfo;
import settings.PrayerSettings;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Builds and updates the prayer-time, daily-ayah and dhikr-reminder
 * notifications.
 */
public abstract class NotificationHelper {

    /**
     * A zero-padded 24-hour pattern, so "HH:mm" strings sort in time order; the next-prayer search
     * relies on this when it compares cached strings.
     */
    public static final DateTimeFormatter timeFormat = DateTimeFormatter.ofPattern("HH:mm", Locale.ROOT);

    /**
     * Parallel view-id arrays indexed by Prayer ordinal: entry i of highlightIds, nameIds and
     * timeIds belongs to the same row, so each array needs one entry per Prayer constant.
     */
    public static final int[] highlightIds = new int[]{2131165284, 2131165285, 2131165286, 2131165287, 2131165288};
    public static final int[] nameIds = new int[]{2131165301, 2131165302, 2131165303, 2131165304, 2131165305};
    public static final int[] timeIds = new int[]{2131165291, 2131165292, 2131165293, 2131165294, 2131165295};

    /**
     * The channel id doubles as the group key, and the default tap opens HybridActivity, which
     * most callers replace. setOnlyAlertOnce makes repeated notify calls with the same id update
     * the content without alerting again.
     */
    public static Notification.Builder createBuilder(Context context, String channelId) {
        PendingIntent contentIntent = PendingIntent.getActivity(context, 854,
                new Intent(context, HybridActivity.class), PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(context, channelId)
                .setGroup(channelId)
                .setSmallIcon(2131034128)
                .setContentIntent(contentIntent)
                .setShowWhen(false)
                .setOnlyAlertOnce(true);
    }

    /**
     * Fills the five fixed prayer-name / time / highlight-background rows
     * shared by the prayer layouts (separate layouts with the same ids).
     */
    public static void fillPrayerRows(
            Context context, RemoteViews views, SharedPreferences prayerPrefs,
            DailySchedule schedule, boolean usePrefsTimes, Prayer highlight) {
        // Each row is filled by ordinal, so the schedule's prayer list must be in enum order; a
        // null or shorter list leaves the remaining time cells empty.
        for (Prayer p : Prayer.values()) {
            int i = p.ordinal();
            String time = "";
            // Cached strings are used as stored, and a missing key yields an empty time cell.
            if (usePrefsTimes) {
                time = prayerPrefs.getString(p.name(), "");
            } else if (schedule != null) {
                List<PrayerTime> prayers = schedule.prayers();
                if (prayers != null && i < prayers.size()) {
                    time = prayers.get(i).time().format(timeFormat);
                }
            }
            boolean isNow = p == highlight;
            PlaybackUtils.setTextBitmap(nameIds[i], 14, context, views, p.label);
            // Normalize any Unicode decimal digits to ASCII digits.
            StringBuilder sb = new StringBuilder(time.length());
            // Character.digit maps any Unicode decimal digit to its value, so a time written in
            // Arabic-Indic digits comes out as ASCII "04:30", while the colon passes through
            // unchanged.
            for (char c : time.toCharArray()) {
                int d = Character.digit(c, 10);
                sb.append(d >= 0 ? (char) ('0' + d) : c);
            }
            PlaybackUtils.setTextBitmap(timeIds[i], 13, context, views, sb.toString());
            // Only the highlighted row gets the drawable, and resource 0 removes the background
            // from every other row, so an earlier highlight does not linger.
            views.setInt(highlightIds[i], "setBackgroundResource",
                    isNow ? 2131034229 : 0);
        }
    }

    /**
     * Formats midnight UTC of the day with a UTC formatter, so each Gregorian day maps to one
     * Hijri day whatever the device zone. The ULocale selects Arabic text, the Umm al-Qura Islamic
     * calendar and Latin digits, and a new formatter is built on each call.
     */
    public static String formatHijri(LocalDate date, String pattern) {
        DateFormat hijriFmt =
                new SimpleDateFormat(pattern, new ULocale("ar@calendar=islamic-umalqura;numbers=latn"));
        hijriFmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        return hijriFmt.format(Date.from(date.atStartOfDay(ZoneOffset.UTC).toInstant()));
    }

    /**
     * Posts notification 853 for one verse. baseSeed alone decides which verse; bucket is only
     * recorded. A page below zero hides two compact views and routes taps to the plain read
     * broadcast, otherwise to the expanded one. An expandPage of -2 reuses the compact layout as
     * the big view.
     */
    public static void showAyahNotification(Context context, NotificationManager manager,
                                            long bucket, long baseSeed, int page, int expandPage) {
        SharedPreferences ayahPrefs = context.getSharedPreferences("hourly_ayah", 0);
        // The seed picks one of the Quran's 6236 verses.
        int verseIndex = (int) Math.floorMod(53L * baseSeed, 6236L);
        VerseInfo info = PlaybackUtils.loadVerse(context, verseIndex);
        // Returning here skips the preference save, so last_ayah_slot keeps its old value and the
        // next updateNotifications tries again.
        if (info == null) return;

        NotificationChannel ayahChannel = new NotificationChannel("ayat-daily-ayah",
                "آية كل ربع ساعة", NotificationManager.IMPORTANCE_LOW);
        ayahChannel.setShowBadge(false);
        // Creating a channel that already exists keeps the settings the user changed for it, so it
        // is created on every call.
        manager.createNotificationChannel(ayahChannel);
        String pageTitle = info.surahName + " · " + info.ayahNumber;

        // Extras that open the app at this verse.
        Intent openVerse = new Intent()
                .putExtra("chapter", info.surahNumber)
                .putExtra("ayah", info.ayahNumber);

        Intent readVerse = new Intent(context, PrayerUpdates.class).setAction("com.mivirex.ayat.READ_VERSE");
        // Each PendingIntent gets its own request code because extras do not make intents
        // distinct. 855 and 870 differ only by the "expanded" extra, and 863 and 868 only by
        // "save_ayah", so a shared code with FLAG_UPDATE_CURRENT would overwrite one with the
        // other.
        PendingIntent readVersePending = PendingIntent.getBroadcast(context, 855, readVerse, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent expandedReadVersePending = PendingIntent.getBroadcast(context, 870, new Intent(readVerse).putExtra("expanded", true), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent shuffleVersePending = PendingIntent.getBroadcast(context, 871, new Intent(context, PrayerUpdates.class).setAction("com.mivirex.ayat.SHUFFLE_VERSE"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent openVersePending = PendingIntent.getActivity(context, 869, new Intent(context, HybridActivity.class).putExtras(openVerse), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Intent shareVerse = new Intent(context, AyahShareActivity.class)
                .putExtra("chapter", info.surahNumber)
                .putExtra("ayah", info.ayahNumber)
                .putExtra("verse_text", info.text)
                .putExtra("verse_reference", pageTitle);
        PendingIntent shareVersePending = PendingIntent.getActivity(context, 863, shareVerse, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent captureVersePending = PendingIntent.getActivity(context, 868, new Intent(shareVerse).putExtra("save_ayah", true), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        RemoteViews expandedView = new RemoteViews(context.getPackageName(), 2131296271);
        expandedView.setTextViewText(2131165280, pageTitle);

        RemoteViews compactView = new RemoteViews(context.getPackageName(), 2131296270);
        PlaybackUtils.updateVerseText(context, compactView, info.text, true, page);
        compactView.setTextViewText(2131165231, pageTitle);
        compactView.setViewVisibility(2131165230, page < 0 ? View.GONE : View.VISIBLE);
        compactView.setOnClickPendingIntent(2131165282, shuffleVersePending);
        compactView.setOnClickPendingIntent(2131165278, captureVersePending);
        compactView.setOnClickPendingIntent(2131165279, shareVersePending);
        compactView.setViewVisibility(2131165231, page < 0 ? View.GONE : View.VISIBLE);
        compactView.setOnClickPendingIntent(2131165231, openVersePending);

        PlaybackUtils.updateVerseText(context, expandedView, info.text, false, expandPage);
        expandedView.setOnClickPendingIntent(2131165282, shuffleVersePending);
        expandedView.setOnClickPendingIntent(2131165279, shareVersePending);
        expandedView.setOnClickPendingIntent(2131165278, captureVersePending);
        // The compact read button and compact tap share one target chosen by page, while the
        // expanded view always sends the expanded variant.
        PendingIntent btnTarget = page < 0 ? readVersePending : expandedReadVersePending;
        compactView.setOnClickPendingIntent(2131165334, btnTarget);
        compactView.setOnClickPendingIntent(2131165281, btnTarget);
        expandedView.setOnClickPendingIntent(2131165281, expandedReadVersePending);
        expandedView.setOnClickPendingIntent(2131165280, openVersePending);

        // This content intent replaces the HybridActivity default set by createBuilder.
        Notification n = createBuilder(context, "ayat-daily-ayah")
                .setContentIntent(page < 0 ? readVersePending : expandedReadVersePending)
                .setContentTitle(pageTitle)
                .setContentText(info.text)
                .setCustomContentView(compactView)
                .setCustomBigContentView(expandPage == -2 ? compactView : expandedView)
                .build();
        manager.notify(853, n);

        // Saved only after notify, so the stored slot always belongs to a verse that was shown;
        // updateNotifications compares last_ayah_slot with the current bucket.
        ayahPrefs.edit()
                .putLong("last_ayah_slot", bucket)
                .putLong("verse_seed", baseSeed)
                .putInt("compact_page", page)
                .putInt("expanded_page", expandPage)
                .apply();
    }

    /**
     * The next prayer and its time, by the strip's rule: today's cached "page_prayers" times while
     * they are for today, else the schedule; null when there is neither. scheduleAlarms sets the
     * prayer alarm at it.
     */
    public static PrayerTime nextPrayer(Context context, DailySchedule schedule) {
        SharedPreferences prayerPrefs = context.getSharedPreferences("page_prayers", 0);
        ZoneOffset zoneOffset = ZoneOffset.ofTotalSeconds(prayerPrefs.getInt("offset", 0) * 60);
        boolean usePrefsTimes = prayerPrefs.getBoolean("from_salah", false) &&
                LocalDate.now(zoneOffset).toString().equals(prayerPrefs.getString("date", ""));
        if (!usePrefsTimes && schedule == null) {
            return null;
        }
        Prayer nextPrayer;
        if (usePrefsTimes) {
            String currTime = LocalTime.now(zoneOffset).format(timeFormat);
            // The first prayer still ahead today, else tomorrow's Fajr.
            nextPrayer = Prayer.FAJR;
            for (Prayer e : Prayer.values()) {
                // Compares HH:mm strings. At "13:05", "12:30" is not later but "15:40" is, so
                // ASR is chosen. Missing times are empty and sort earlier, and after the last
                // prayer FAJR stays.
                if (prayerPrefs.getString(e.name(), "").compareTo(currTime) > 0) {
                    nextPrayer = e;
                    break;
                }
            }
        } else {
            nextPrayer = schedule.next().prayer();
        }

        ZonedDateTime nextPrayerTime = usePrefsTimes
                ? LocalDate.now(zoneOffset).atTime(LocalTime.parse(prayerPrefs.getString(nextPrayer.name(), "00:00"))).atZone(zoneOffset)
                : schedule.next().time();
        // At 22:00 with a cached Fajr of 04:30, today's 04:30 is past, so it becomes tomorrow's
        // 04:30, 6.5 hours ahead. A schedule whose next prayer already lies on a later date
        // supplies its own time instead.
        if (!nextPrayerTime.toInstant().isAfter(Instant.now())) {
            if (schedule != null && schedule.hasNextDay()) {
                nextPrayerTime = schedule.next().time();
            } else nextPrayerTime = nextPrayerTime.plusDays(1);
        }
        return new PrayerTime(nextPrayer, nextPrayerTime);
    }

    /**
     * It can run repeatedly, because each notification uses a fixed id and replaces the previous
     * one.
     */
    public static void updateNotifications(Context context) {
        PrayerSettings p = new PrayerSettings(context);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // On Android 13 and later, without POST_NOTIFICATIONS it returns before any cancel, so
        // notifications already showing stay as they are.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Ids 850, 851 and 852 and the "ayat-prayer-times" channel are never posted here and are
        // removed on every run; the strip uses 856 on "prayer_strip_channel".
        manager.cancel(851);
        manager.deleteNotificationChannel("ayat-prayer-times");

        PrayerConfig config = p.getConfig();
        SharedPreferences prayerPrefs = context.getSharedPreferences("page_prayers", 0);
        // The stored offset is in minutes, so 180 becomes 10800 seconds, +03:00. It decides both
        // "today" and the clock time compared against cached times.
        ZoneOffset zoneOffset = ZoneOffset.ofTotalSeconds(prayerPrefs.getInt("offset", 0) * 60);
        // Cached times count only when "from_salah" is set and the stored date equals today's ISO
        // date in that offset; otherwise times come from the computed schedule.
        boolean usePrefsTimes = prayerPrefs.getBoolean("from_salah", false) &&
                LocalDate.now(zoneOffset).toString().equals(prayerPrefs.getString("date", ""));
        SharedPreferences notPrefs = (SharedPreferences) p.preferences;
        // Needs either today's cached times or a configuration to compute them.
        final boolean showPrayer = notPrefs.getBoolean("notify_times", true) && (usePrefsTimes || config != null);
        manager.cancel(850);
        manager.cancel(852);

        final boolean showDaily = notPrefs.getBoolean("notify_daily", true);
        if (!showDaily) {
            manager.cancel(853);
            manager.cancel(854);
        } else {
            // Pick a new ayah only once per 15-minute bucket.
            SharedPreferences ayahPrefs = context.getSharedPreferences("hourly_ayah", 0);
            long bucketMs = 15L * 60 * 1000;
            // Integer division groups time into 900000 ms slots: 1,800,000 ms and 2,699,999 ms
            // both give bucket 2, so at most one new verse appears per slot. The bucket also
            // serves as the seed.
            long bucket = System.currentTimeMillis() / bucketMs;
            // With Long.MIN_VALUE as the default, the first run always shows a verse.
            if (ayahPrefs.getLong("last_ayah_slot", Long.MIN_VALUE) != bucket) {
                showAyahNotification(context, manager, bucket, bucket, -1, -1);
            }
            // Restore the dhikr reminder unless it is already shown.
            if (!AyatMediaService.reminderActive) {
                boolean present = false;
                // getActiveNotifications lists this app's posted notifications. The reminder is
                // reposted only when the media service does not flag it active and id 854 is
                // absent.
                for (StatusBarNotification n : manager.getActiveNotifications()) {
                    if (n.getId() == 854) { present = true; break; }
                }
                if (!present) {
                    manager.notify(854, buildDhikrNotification(context, false));
                }
            }
        }

        if (showPrayer) {
            // When showPrayer holds without cached times, config is non-null, so schedule is never
            // null on the paths that call schedule.next() or schedule.date().
            DailySchedule schedule = config == null ? null : PrayerCalculator.computeSchedule(config, Instant.now());
            PrayerTime next = nextPrayer(context, schedule);
            Prayer nextPrayer = next.prayer();

            Instant now = Instant.now();
            ZonedDateTime nextPrayerTime = next.time();
            long timeUntil = Math.max(0, Duration.between(now, nextPrayerTime.toInstant()).toMillis());
            RemoteViews nextPrayerService = new RemoteViews(context.getPackageName(), 2131296280);
            PlaybackUtils.setTextBitmap(2131165330, 18,
                    context, nextPrayerService, nextPrayer.label);
            // Chronometers count against SystemClock.elapsedRealtime, so the base is that clock
            // plus the remaining time and the display reaches zero at the prayer.
            long countdownBase = SystemClock.elapsedRealtime() + timeUntil;
            for (int id : new int[]{2131165328, 2131165329}) {
                nextPrayerService.setChronometerCountDown(id, true);
                nextPrayerService.setChronometer(id, countdownBase, null, true);
            }

            RemoteViews fullRemoteViews = new RemoteViews(context.getPackageName(), 2131296267);
            fillPrayerRows(context, fullRemoteViews, prayerPrefs, schedule, usePrefsTimes, nextPrayer);
            // Cached mode dates the view by today in the stored offset, and computed mode by the
            // schedule's own date.
            LocalDate date = usePrefsTimes ? LocalDate.now(zoneOffset) : schedule.date();
            fullRemoteViews.setTextViewText(2131165311, formatHijri(date, "MMMM"));
            fullRemoteViews.setTextViewText(2131165290, formatHijri(date, "yyyy-MM-dd"));
            fullRemoteViews.setTextViewText(2131165289, date.format(DateTimeFormatter.ofPattern("dd-MM-uuuu", Locale.ROOT)));

            String prayerChannel = "prayer_strip_channel";
            NotificationChannel channel = new NotificationChannel(prayerChannel, "المواقيت والصلاة القادمة", NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            manager.createNotificationChannel(channel);

            // With "show_times_on_top" the roles swap: the collapsed view becomes the five-row
            // layout and the expanded view becomes the countdown, which leaves the dated full view
            // unused.
            boolean showTimesTop = prayerPrefs.getBoolean("show_times_on_top", false);
            Intent toggleStrip = new Intent(context, PrayerUpdates.class).setAction("com.mivirex.ayat.TOGGLE_PRAYER_STRIP");
            // Both toggle areas and the notification tap send the same TOGGLE_PRAYER_STRIP
            // broadcast to PrayerUpdates.
            PendingIntent toggleStripPending = PendingIntent.getBroadcast(context, 865, toggleStrip, PendingIntent.FLAG_IMMUTABLE);
            nextPrayerService.setOnClickPendingIntent(2131165331, toggleStripPending);
            fullRemoteViews.setOnClickPendingIntent(2131165239, toggleStripPending);
            RemoteViews viewsToUse = nextPrayerService;
            if (showTimesTop) {
                viewsToUse = new RemoteViews(context.getPackageName(), 2131296278);
                fillPrayerRows(context, viewsToUse, prayerPrefs, schedule, usePrefsTimes, nextPrayer);
                viewsToUse.setOnClickPendingIntent(2131165266, toggleStripPending);
                fullRemoteViews = nextPrayerService;
            }
            Notification n = createBuilder(context, prayerChannel)
                    .setContentIntent(toggleStripPending)
                    .setOngoing(true)
                    .setCustomContentView(viewsToUse)
                    .setCustomBigContentView(fullRemoteViews)
                    .build();
            manager.notify(856, n);
        } else {
            manager.cancel(856);
        }
    }

    /**
     * Returns the reminder without posting it, and updateNotifications posts it under id 854. The
     * playing flag switches the button icon, its content description and which of three views
     * show.
     */
    public static Notification buildDhikrNotification(Context context, boolean playing) {
        NotificationManager mgr = context.getSystemService(NotificationManager.class);
        NotificationChannel channel = new NotificationChannel(
                "ayat-dhikr-reminder", "تذكير بالتسبيح", NotificationManager.IMPORTANCE_LOW);
        channel.setShowBadge(false);
        mgr.createNotificationChannel(channel);
        // SINGLE_TOP with CLEAR_TOP reuses a running HybridActivity instead of stacking a new one,
        // and the "section" extra asks for dhikr.
        PendingIntent openApp = PendingIntent.getActivity(context, 864, new Intent(context, HybridActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .putExtra("section", "dhikr"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Starts AyatMediaService as a foreground service with REMINDER_PLAY, and the same intent
        // is sent whatever the value of playing.
        PendingIntent toggleBtn = PendingIntent.getForegroundService(context, 867,
                new Intent(context, AyatMediaService.class).setAction("com.mivirex.ayat.REMINDER_PLAY"),
                PendingIntent.FLAG_IMMUTABLE);

        RemoteViews views = new RemoteViews(context.getPackageName(), 2131296274);
        views.setOnClickPendingIntent(2131165232, toggleBtn);
        views.setOnClickPendingIntent(2131165234, openApp);
        views.setImageViewResource(2131165232,
                playing ? 2131034121 : 2131034120);
        views.setContentDescription(2131165232,
                playing ? "إيقاف التلاوة" : "تشغيل قارئ عشوائي");
        views.setViewVisibility(2131165233, playing ? View.VISIBLE : View.GONE);
        views.setViewVisibility(2131165235, playing ? View.GONE : View.VISIBLE);
        views.setViewVisibility(2131165236, !playing ? View.GONE : View.VISIBLE);

        Notification.Builder b = createBuilder(context, "ayat-dhikr-reminder")
                .setContentIntent(openApp)
                .setOngoing(true)
                .setContentTitle("تذكير")
                .setCustomContentView(views);
        return b.build();
    }
}
