/*
 * Per-widget settings dialog. It first learns the widget's type by matching the widget's provider
 * against the first four entries of ReferenceWidgetProvider.WIDGET_CLASSES. It then builds a
 * right-to-left form with a theme choice, an Arabic-digits switch, an optional time-display switch
 * and a background-opacity bar. Each value is read from "reference_widgets" under a key prefixed
 * with the widget id, and several fall back to app-wide values in "prayer". Saving is handed to
 * WidgetSaveListener, while the cancel button and back dismissal use the shared listeners with
 * code 0.
 */
package com.mivirex.ayat.widgets;

import app.widget.ClickActionListener;
import app.widget.CancelActionListener;
import app.widget.ReferenceWidgetProvider;
import app.widget.WidgetSaveListener;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

public final class ReferenceWidgetSettings extends Activity {
	public static final int NO_RESULT_CODE = RESULT_CANCELED;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before any early exit, so that finishing without saving reports a canceled
		// configuration to the widget host.
		setResult(NO_RESULT_CODE);
		var intent = getIntent();
		int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		var widgetManager = AppWidgetManager.getInstance(this);
		var widgetInfo = widgetManager.getAppWidgetInfo(widgetId);
		// -1 marks "no provider matched". A null widget info, from a missing or unknown id, leaves
		// it at -1, and a match stores that class's index as the type.
		int widgetType = -1;
		if (widgetInfo != null) {
			var widgetClasses = ReferenceWidgetProvider.WIDGET_CLASSES;
			for (int i = 0; i < 4; i++)
				if (widgetInfo.provider.equals(new ComponentName(this, widgetClasses[i])))
					widgetType = i;
		}
		if (widgetType < 0) {
			finish();
			return;
		}
		var widgetClasses = ReferenceWidgetProvider.WIDGET_CLASSES;
		var widgetPrefs = getSharedPreferences("reference_widgets", Context.MODE_PRIVATE);
		var appPrefs = getSharedPreferences("prayer", Context.MODE_PRIVATE);
		var themesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item,
				new String[] { "ألوان آيات", "عاجي", "داكن", });
		var layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
		// 22 dp converted to pixels, for example 44 px at density 2.0.
		int pad = Math.round(22 * getResources().getDisplayMetrics().density);
		layout.setPadding(pad, 0, pad, pad);
		var themesSpinner = new Spinner(this);
		themesSpinner.setAdapter(themesAdapter);
		// The stored index 0..2 selects one of the three adapter entries, and the first theme is
		// the default.
		themesSpinner.setSelection(widgetPrefs.getInt(widgetId + "-theme", 0));
		layout.addView(themesSpinner);
		var arabicCheckbox = new CheckBox(this);
		arabicCheckbox.setText("الأرقام العربية");
		// A per-widget value wins; otherwise the app-wide "arabic" value is used, and false if
		// both are absent.
		arabicCheckbox.setChecked(widgetPrefs.getBoolean(widgetId + "-arabic",
				appPrefs.getBoolean("arabic", false)));
		layout.addView(arabicCheckbox);
		var switchTimeCheckbox = new CheckBox(this);
		switchTimeCheckbox.setText(widgetType == 1 ? "عرض الشروق" : "عرض العدّ التنازلي");
		// Type 1 toggles sunrise and the other types toggle countdown. The default is on only for
		// type 0, so a fresh type 1 widget starts with sunrise off.
		String switchTimeSettingName = widgetType == 1 ? "-sunrise" : "-countdown";
		switchTimeCheckbox.setChecked(widgetPrefs.getBoolean(widgetId + switchTimeSettingName, widgetType == 0));
		// The checkbox is always built because its state and setting name go to the save listener,
		// but it is shown only for types 0 and 1.
		if (widgetType == 0 || widgetType == 1)
			layout.addView(switchTimeCheckbox);
		var opacityLabel = new TextView(this);
		opacityLabel.setText("عتامة الخلفية");
		layout.addView(opacityLabel);
		var opacitySeekBar = new SeekBar(this);
		// The bar stores opacity minus 45, so progress 0..55 stands for opacity 45..100.
		opacitySeekBar.setMax(100 - 45);
		// For example, the default 86 shows as progress 41, and any stored value below 45 clamps
		// to progress 0.
		opacitySeekBar.setProgress(Math.max(0,
				widgetPrefs.getInt(widgetId + "-opacity", appPrefs.getInt("opacity", 86)) - 45));
		layout.addView(opacitySeekBar);
		var dialog = new AlertDialog.Builder(this)
				.setTitle("تخصيص بطاقة آيات")
				.setView(layout)
				.setPositiveButton("حفظ", new WidgetSaveListener(this, widgetPrefs, widgetId, opacitySeekBar,
						themesSpinner, arabicCheckbox, switchTimeSettingName, switchTimeCheckbox, widgetType))
				.setNegativeButton("إلغاء", new ClickActionListener(this, 0))
				.setOnCancelListener(new CancelActionListener(this, 0))
				.create();
		dialog.show();
		dialog.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
	}
}
