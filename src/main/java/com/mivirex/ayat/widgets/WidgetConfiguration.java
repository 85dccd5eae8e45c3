/*
 * Prayer chooser for widgets whose provider is exactly ReferenceWidgetProvider; any other provider
 * or an unknown id finishes at once with a canceled result. It lists every adhan.Prayer label in a
 * single-choice dialog. The preselected item is the prayer stored in PrayerSettings under a key
 * built from the widget id and "widget-". The chosen item goes to ThemeChoiceListener together
 * with the widget id and the same prayer array. Both cancel paths pass code 1 to the shared
 * listeners.
 */
package com.mivirex.ayat.widgets;

import adhan.Prayer;

import app.widget.CancelActionListener;
import app.widget.ClickActionListener;
import app.widget.ReferenceWidgetProvider;
import app.widget.ThemeChoiceListener;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import settings.PrayerSettings;

import core.ValueObject;

public final class WidgetConfiguration extends Activity {
	public static final int NO_RESULT_CODE = RESULT_CANCELED;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(NO_RESULT_CODE);
		var intent = getIntent();
		int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		var widgetManager = AppWidgetManager.getInstance(this);
		var widgetInfo = widgetManager.getAppWidgetInfo(widgetId);
		// Subclass providers have their own component names, so they never match here.
		if (widgetInfo == null || !widgetInfo.provider.equals(new ComponentName(this, ReferenceWidgetProvider.class))) {
			finish();
			return;
		}
		var prayers = adhan.Prayer.values();
		var prayerNames = new String[prayers.length];
		for (int i = 0; i < prayers.length; i++)
			prayerNames[i] = prayers[i].label;
		var settings = new PrayerSettings(this);
		// The stored int indexes Prayer.values(), and ordinal() gives back that same index; an
		// absent key selects the first prayer.
		var dialog = new AlertDialog.Builder(this)
				.setTitle("اختر الصلاة")
				.setSingleChoiceItems(prayerNames,
						Prayer.values()[settings.preferences.getInt(
								ValueObject.buildKey(widgetId, "widget-"), 0)].ordinal(),
						new ThemeChoiceListener(this, settings, widgetId, prayers))
				.setNegativeButton("إلغاء", new ClickActionListener(this, 1))
				.setOnCancelListener(new CancelActionListener(this, 1)).create();
		dialog.show();
		dialog.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
	}
}
