/*
 * Handles a choice in the prayer tile chooser: stores the chosen prayer under the widget's key,
 * draws that prayer's tile (or the location prompt without a saved location), updates the widget
 * and closes the chooser with RESULT_OK and the widget id.
 */
package app.widget;

import adhan.Prayer;
import adhan.PrayerCalculator;
import adhan.PrayerConfig;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.mivirex.ayat.widgets.WidgetConfiguration;

import core.ValueObject;

import java.time.Instant;

import settings.PrayerSettings;

public final class ThemeChoiceListener implements DialogInterface.OnClickListener {
    public final WidgetConfiguration activity;
    public final PrayerSettings settings;
    public final int widgetId;
    public final Prayer[] prayers;

    public ThemeChoiceListener(WidgetConfiguration activity, PrayerSettings settings, int widgetId, Prayer[] prayers) {
        this.activity = activity;
        this.settings = settings;
        this.widgetId = widgetId;
        this.prayers = prayers;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Prayer prayer = prayers[which];
        settings.preferences.edit().putInt(ValueObject.buildKey(widgetId, "widget-"), prayer.ordinal()).apply();
        PrayerConfig config = settings.getConfig();
        AppWidgetManager manager = AppWidgetManager.getInstance(activity);
        // The tile is drawn at the host's reported minimum size, 200 by 100 dp when none is given.
        Bundle options = manager.getAppWidgetOptions(widgetId);
        RemoteViews views = ReferenceWidgetProvider.buildPrayerTile(activity,
                config == null ? null : PrayerCalculator.computeSchedule(config, Instant.now()), prayer, settings,
                options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 200),
                options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 100));
        // Once chosen, a tap on the tile opens the app's prayer section.
        ReferenceWidgetProvider.setTileClick(activity, views, widgetId, false);
        manager.updateAppWidget(widgetId, views);
        activity.setResult(Activity.RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        activity.finish();
    }
}
