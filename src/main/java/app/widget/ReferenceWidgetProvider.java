/*
 * Builds home-screen widget content as one pre-drawn bitmap inside RemoteViews, for four widget
 * types that index WIDGET_CLASSES: 0 shows the next prayer with a countdown, 1 lists the day's
 * prayers, 2 is an audio player with controls, and 3 shows a daily verse. Updates flow from
 * updateWidgetsOfType or the lifecycle callbacks through updateWidget to buildRemoteViews.
 * buildRemoteViews gathers the prayer schedule, per-widget appearance settings, playback state and
 * verse, hands them to CardRenderer, and then wires up click intents. Per-widget settings live
 * under keys prefixed with the widget id and are removed in onDeleted. buildPrayerTile draws a
 * single prayer's tile separately, and setTileClick wires that tile's click.
 * The class itself (variant 0) is the prayer tile's provider: its callbacks are AppWidgetProvider's
 * own, and WidgetConfiguration draws the tile.
 */
package app.widget;

import adhan.DailySchedule;
import adhan.EventBuilders;
import adhan.Prayer;
import adhan.PrayerCalculator;
import adhan.PrayerConfig;
import adhan.PrayerTime;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.RemoteViews;

import app.quran.PlaybackUtils;
import app.quran.VerseInfo;
import app.quran.VerseStore;

import com.mivirex.ayat.R;
import com.mivirex.ayat.audio.AyatMediaService;
import com.mivirex.ayat.nativeapp.HybridActivity;
import com.mivirex.ayat.prayer.PrayerUpdates;
import com.mivirex.ayat.widgets.DayWidget;
import com.mivirex.ayat.widgets.QuranWidget;
import com.mivirex.ayat.widgets.TimelineWidget;
import com.mivirex.ayat.widgets.TodayAyahWidget;
import com.mivirex.ayat.widgets.WidgetConfiguration;
import com.mivirex.ayat.widgets.WidgetMediaAction;

import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import settings.PrayerSettings;

/**
 * Subclasses supply only getWidgetType, whose value must be a valid index into WIDGET_CLASSES.
 */
public class ReferenceWidgetProvider extends AppWidgetProvider {
    /**
     * Each button sends a broadcast to WidgetMediaAction whose action is a fixed prefix plus the
     * button name, and callers pass a distinct request code per button.
     */
    public static void setMediaAction(int id, int requestCode, Context context, RemoteViews views, String action) {
        views.setOnClickPendingIntent(id, PendingIntent.getBroadcast(context, requestCode, new Intent(context, WidgetMediaAction.class).setAction("com.mivirex.ayat." + action), 201326592));
    }

    public static void updateWidgetsOfType(Context context, int widgetType) {
        // Finds every placed instance of the widget class at index widgetType; a type outside 0 to
        // 3 throws.
        int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, WIDGET_CLASSES[widgetType]));
        for (int id : ids) {
            updateWidget(context, id, widgetType);
        }
    }

    public static void updateWidget(Context context, int id, int widgetType) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        Bundle options = manager.getAppWidgetOptions(id);
        // From API 31 the host reports each size it may show, so one view set is rendered per size
        // and the host picks between them.
        if (Build.VERSION.SDK_INT >= 31) {
            java.util.List<android.util.SizeF> sizes = options.getParcelableArrayList("appWidgetSizes");
            if (sizes != null && !sizes.isEmpty()) {
                java.util.HashMap<android.util.SizeF, RemoteViews> views = new java.util.HashMap<android.util.SizeF, RemoteViews>();

                for (android.util.SizeF size : sizes) {
                    // At most three sizes are rendered, which bounds how many bitmaps go into a
                    // single update.
                    if (views.size() >= 3) {
                        break;
                    }

                    views.put(
                        size,
                        buildRemoteViews(
                            context,
                            widgetType,
                            id,
                            Math.round(size.getWidth()),
                            Math.round(size.getHeight())
                        )
                    );
                }

                manager.updateAppWidget(id, EventBuilders.newRemoteViews(views));
                return;
            }
        }

        // Used before API 31 or when no size list is reported; defaults are 320 wide and 130 high
        // for the player or 84 high for the other types.
        manager.updateAppWidget(
            id,
            buildRemoteViews(
                context,
                widgetType,
                id,
                options.getInt("appWidgetMinWidth", 320),
                options.getInt(
                    "appWidgetMinHeight",
                    (widgetType == 2) ? 130 : 84
                )
            )
        );
    }

    /**
     * Builds the complete view set for one widget at a given size, in dp as reported by the host.
     */
    public static RemoteViews buildRemoteViews(Context context, int type, int id, int width, int height) {
        PrayerSettings settings = new PrayerSettings(context);
        PrayerConfig config = settings.getConfig();
        // A null config yields a null schedule, which later selects the set-location text and
        // hides the countdown.
        DailySchedule daily = config == null ? null : PrayerCalculator.computeSchedule(config, Instant.now());
        // Pairs the schedule with an extra label, which stays empty unless the sunrise option
        // below applies.
        KeyedValue configured = new KeyedValue(daily, "");
        SharedPreferences appearance = context.getSharedPreferences("reference_widgets", Context.MODE_PRIVATE);
        // Uses the per-widget value first, then the global opacity, then 86, and clamps the result
        // to 45 to 100; for example, a stored 30 becomes 45.
        int opacity = Math.max(45, Math.min(100, appearance.getInt(id + "-opacity", ((SharedPreferences) settings.preferences).getInt("opacity", 86))));
        boolean arabic = appearance.getBoolean(id + "-arabic", ((SharedPreferences) settings.preferences).getBoolean("arabic", false));
        int theme = appearance.getInt(id + "-theme", 0);
        // The sunrise label is only for the timeline type with a schedule, and the HH:mm pattern
        // with Locale.ROOT keeps the format independent of the device locale.
        if (type == 1 && daily != null && appearance.getBoolean(id + "-sunrise", false)) {
            String sunrise = PrayerCalculator.sunrise(config, daily.date()).format(DateTimeFormatter.ofPattern("HH:mm", Locale.ROOT));
            configured = new KeyedValue(daily, sunrise);
        }

        // Only the player widget reads playback state; every other type gets an empty object, so
        // its optString lookups return empty strings.
        JSONObject playback = type == 2
                ? AyatMediaService.buildStateJson(AyatMediaService.activePlayer)
                : new JSONObject();
        VerseInfo verse;
        if (type == 3) {
            // One verse per day, cached until the date changes
            synchronized (VerseStore.class) {
                long today = LocalDate.now().toEpochDay();
                verse = VerseStore.cachedDay == today ? VerseStore.cachedVerse : null;
                if (verse == null) {
                    // floorMod keeps the index in 0 to 6235 even for a negative day; epoch day
                    // 20000 gives 1,060,000 mod 6236, which is 6116. A null load leaves the cache
                    // empty, so the next call tries again.
                    verse = VerseStore.cachedVerse = PlaybackUtils.loadVerse(context, (int) Math.floorMod(today * 53L, 6236L));
                    VerseStore.cachedDay = today;
                }
            }
        } else {
            verse = null;
        }
        // Downscale large widgets to bound the bitmap size
        float scale = Math.min(
                1.65f,
                (float) Math.sqrt(64000.0 / Math.max(1, width * height))
        );
        int renderWidth = Math.round(width * scale);
        int renderHeight = Math.round(height * scale);
        Bitmap bitmap = new CardRenderer(context, renderWidth, renderHeight, opacity, arabic, theme)
                .drawCard(type, configured.key, settings.getCity(), configured.label, playback, verse);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.reference_widget);
        views.setImageViewBitmap(R.id.reference_card, bitmap);
        // Accessibility text follows the type: the verse with its surah, the player title and
        // reader, a location prompt when there is no schedule, the next prayer, or the full list
        // of prayers.
        views.setContentDescription(R.id.reference_card, type == 3
                ? (verse == null
                    ? "آية اليوم"
                    : verse.text + "، سورة " + verse.surahName + "، " + verse.ayahNumber)
                : type == 2
                    ? "مشغل القرآن، " + playback.optString("title") + "، " + playback.optString("reader")
                    : (configured.key == null
                        ? "حدد موقعك لعرض مواقيت الصلاة"
                        : (type == 0
                            ? "الصلاة القادمة " + configured.key.next().prayer().label + "، " + configured.key.next().time().toLocalTime()
                            : "مواقيت الصلاة" + ((List<PrayerTime>) configured.key.prayers()).stream().map(prayerTime -> "، " + prayerTime.prayer().label + " " + prayerTime.time().toLocalTime()).collect(java.util.stream.Collectors.joining("")))));

        // These flags bring an existing app task forward instead of stacking another copy of the
        // activity.
        Intent open = new Intent(context, HybridActivity.class).addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
        );
        if (type == 0 || type == 1) {
            open.putExtra("section", "salah");
        }

        if (verse != null) {
            open.putExtra(
                    "chapter",
                    verse.surahNumber
            ).putExtra("ayah", verse.ayahNumber);
        }

        // Keeps request codes distinct per widget and type; widget 42 of type 2 gets 422, and its
        // media buttons get 423 to 427. A negative id is replaced by 8200.
        int requestCode = ((id < 0 ? 8200 : id) * 10) + type;
        views.setOnClickPendingIntent(
                R.id.reference_card,
                PendingIntent.getActivity(
                        context,
                        requestCode,
                        open,
                        201326592
                )
        );
        // The countdown appears only on the next-prayer widget when a schedule exists and both the
        // global and the per-widget toggles are on (each defaults to true).
        if (type == 0 && configured.key != null && ((SharedPreferences) settings.preferences).getBoolean(
                "countdown",
                true
        ) && appearance.getBoolean(
                id + "-countdown",
                true
        )) {
            // The remaining wall-clock time becomes a chronometer base on the elapsed-realtime
            // clock, and a prayer that has already passed is clamped to zero.
            long remaining = configured.key.next().time().toInstant().toEpochMilli() - System.currentTimeMillis();
            views.setViewVisibility(R.id.reference_countdown, View.VISIBLE);
            // Theme 1 takes the darker colour, as it does for the media buttons below.
            views.setTextColor(R.id.reference_countdown, theme == 1 ? 0xFF715516 : 0xFFDFC481);
            views.setChronometer(R.id.reference_countdown, SystemClock.elapsedRealtime() + Math.max(0L, remaining), null, true);
            views.setChronometerCountDown(R.id.reference_countdown, true);
        } else {
            views.setViewVisibility(R.id.reference_countdown, View.GONE);
        }

        // The controls are shown only when the player reports a non-empty url.
        boolean mediaVisible = type == 2 && !playback.optString("url").isEmpty();
        views.setViewVisibility(R.id.reference_controls, mediaVisible ? View.VISIBLE : View.GONE);
        if (mediaVisible) {
            views.setTextViewText(R.id.reference_play, playback.optBoolean("playing") ? "Ⅱ" : "▶");
            // Favorites are stored as booleans keyed by the track url.
            views.setTextViewText(R.id.reference_favorite, context.getSharedPreferences("native_favorites", Context.MODE_PRIVATE).getBoolean(playback.optString("url"), false) ? "♥" : "♡");
            views.setTextColor(R.id.reference_repeat, playback.optBoolean("repeat") ? 0xFFDFC481 : 0xFFB9CBBD);
            if (theme == 1) {
                views.setTextColor(R.id.reference_previous, 0xFF102F26);
                views.setTextColor(R.id.reference_next, 0xFF102F26);
                views.setTextColor(R.id.reference_favorite, 0xFF102F26);
            }

            setMediaAction(R.id.reference_previous, requestCode + 1, context, views, "previous");
            setMediaAction(R.id.reference_next, requestCode + 2, context, views, "next");
            setMediaAction(R.id.reference_play, requestCode + 3, context, views, "toggle");
            setMediaAction(R.id.reference_repeat, requestCode + 4, context, views, "repeat");
            setMediaAction(R.id.reference_favorite, requestCode + 5, context, views, "favorite");
        }

        return views;
    }

    /**
     * Unlike buildRemoteViews, this tile is never enlarged; 200 by 100 gives 62000/80000, a factor
     * of about 0.88, so the bitmap is 176 by 88.
     */
    public static RemoteViews buildPrayerTile(Context context, DailySchedule daily, Prayer prayer, PrayerSettings settings, int width, int height) {
        // Downscale large widgets to bound the bitmap size
        float scale = Math.min(1.0f, (float) Math.sqrt(62000.0 / (Math.max(1, width) * 4.0 * Math.max(1, height))));
        SharedPreferences preferences = (SharedPreferences) settings.preferences;
        PrayerTileRenderer renderer = new PrayerTileRenderer(context, Math.round(width * scale), Math.round(height * scale),
                preferences.getInt("opacity", 86), preferences.getBoolean("arabic", false));
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.prayer_tile);
        int tileHeight = renderer.height;
        float heightF = tileHeight;
        // The corner radius is 26% of the height, capped at 38, and the clip path below reuses the
        // same value.
        float cornerBase = heightF * 0.26f;
        float radius = Math.min(cornerBase, 38.0f);
        int tileWidth = renderer.width;
        float widthF = tileWidth;
        RectF bounds = new RectF(0.0f, 0.0f, widthF, heightF);
        Paint paint = renderer.paint;
        // Each prayer has its own two-colour gradient, picked by ordinal and faded by the tile
        // opacity.
        int[] gradient = PrayerTileRenderer.gradients[prayer.ordinal()];
        paint.setColor(0xFFFAFAFA);
        int tileOpacity = renderer.opacity;
        paint.setShader(new LinearGradient(0.0f, 0.0f, widthF, heightF, PrayerTileRenderer.applyOpacity(gradient[0], tileOpacity),
                PrayerTileRenderer.applyOpacity(gradient[1], tileOpacity), Shader.TileMode.CLAMP));
        Canvas canvas = renderer.canvas;
        canvas.drawRoundRect(bounds, radius, radius, paint);
        // The shared paint keeps its shader until it is cleared, so it is reset after the
        // background is drawn.
        paint.setShader(null);
        if (daily == null) {
            renderer.drawText("اضبط موقع الصلاة", widthF / 2.0f, heightF / 2.0f, tileWidth - 18,
                    Math.min(tileHeight, tileWidth / 2.5f) * 0.18f, 0xFFFAFAFA, PrayerTileRenderer.messageTypeface);
        } else {
            // Assumes the schedule lists prayers in the same order as the Prayer ordinals.
            PrayerTime time = (PrayerTime) daily.prayers().get(prayer.ordinal());
            float size = Math.min(widthF / 1.8f, heightF);
            Path path = new Path();
            path.addRoundRect(new RectF(0.0f, 0.0f, widthF, heightF), Math.min(cornerBase, 38.0f), Math.min(cornerBase, 38.0f), Path.Direction.CW);
            // The large faint symbol sits off-centre at 78% of the width, so it is clipped to the
            // rounded tile; restoring the canvas removes the clip before the labels are drawn.
            canvas.save();
            canvas.clipPath(path);
            renderer.drawText(time.prayer().symbol, widthF * 0.78f, heightF * 0.47f, widthF * 0.88f, size * 0.98f, 0x35FFFFFF, renderer.symbolTypeface);
            canvas.restore();
            float centerY = heightF / 2.0f;
            String label = time.prayer().label;
            Typeface typeface = PrayerTileRenderer.labelTypeface;
            float centerX = widthF / 2.0f;
            float maxWidth = 0.82f * widthF;
            // With size equal to min(width/1.8, height), the label sits 0.16 of size above the
            // centre and the time 0.115 of size below it.
            renderer.drawText(label, centerX, centerY - 0.16f * size, maxWidth, size * 0.19f, 0xFFFAFAFA, typeface);
            renderer.drawText(renderer.formatTime(time), centerX, 0.115f * size + centerY, maxWidth, size * 0.29f, 0xFFFAFAFA, typeface);
        }
        views.setImageViewBitmap(R.id.prayer_tile_image, renderer.bitmap);
        String description;
        if (daily == null) {
            description = "اضبط موقع الصلاة";
        } else {
            PrayerTime time = (PrayerTime) daily.prayers().get(prayer.ordinal());
            description = time.prayer().label + " " + renderer.formatTime(time);
        }
        views.setContentDescription(R.id.prayer_tile_image, description);
        return views;
    }

    /**
     * Using the widget id as the request code gives every tile its own PendingIntent, and
     * configure picks the configuration screen instead of the app.
     */
    public static void setTileClick(Context context, RemoteViews views, int widgetId, boolean configure) {
        Intent intent = new Intent(context, configure ? WidgetConfiguration.class : HybridActivity.class);
        intent.putExtra("section", "salah");
        intent.putExtra("appWidgetId", widgetId);
        views.setOnClickPendingIntent(R.id.prayer_tile_root, PendingIntent.getActivity(context, widgetId, intent, 201326592));
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] widgetIds) {
        // The constructor sets variant to 1 for the card subclasses, so the custom path below runs.
        if (this.variant != 1) {
            super.onUpdate(context, manager, widgetIds);
            return;
        }

        for (int id : widgetIds) {
            updateWidget(context, id, this.getWidgetType());
        }

        // The prayer alarms are rescheduled after every update, and again after deletion or
        // disabling.
        PrayerUpdates.scheduleAlarms(context);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager, int widgetId, Bundle newOptions) {
        if (this.variant != 1) {
            super.onAppWidgetOptionsChanged(context, manager, widgetId, newOptions);
            return;
        }

        updateWidget(context, widgetId, this.getWidgetType());
    }

    @Override
    public void onDeleted(Context context, int[] widgetIds) {
        if (this.variant != 1) {
            super.onDeleted(context, widgetIds);
            return;
        }

        // Clears all five per-widget keys for each removed id, so a reused id does not inherit old
        // settings.
        android.content.SharedPreferences.Editor editor = context.getSharedPreferences("reference_widgets", Context.MODE_PRIVATE).edit();

        for (int id : widgetIds) {
            for (String suffix : new String[] {"-opacity", "-arabic", "-sunrise", "-theme", "-countdown"}) {
                editor.remove(id + suffix);
            }
        }

        editor.apply();
        PrayerUpdates.scheduleAlarms(context);
    }

    @Override
    public void onDisabled(Context context) {
        if (this.variant != 1) {
            super.onDisabled(context);
            return;
        }

        PrayerUpdates.scheduleAlarms(context);
    }

    public static final int NONE = 0;
    /**
     * The array order defines the widget type numbers used in this class: 0 is the day widget, 1
     * the timeline, 2 the Quran player and 3 the daily verse.
     */
    public static final Class<?>[] WIDGET_CLASSES = new Class<?>[] {
            DayWidget.class,
            TimelineWidget.class,
            QuranWidget.class,
            TodayAyahWidget.class
        };
    public final int variant;

    public ReferenceWidgetProvider() {
        variant = getClass() == ReferenceWidgetProvider.class ? 0 : 1;
    }

    /** Only asked of the card subclasses; the tile provider itself has no card type. */
    public int getWidgetType() {
        return -1;
    }
}
