/*
 * Builds a dark, right-to-left settings screen for prayer notifications and the home-screen
 * widget. The checkboxes, reminder spinner and opacity seek bar all start from the
 * SharedPreferences held by PrayerSettings. The controls are public fields, and the four buttons
 * each run a HomeActionTask with a different mode number. A permission result with request code 40
 * makes NotificationHelper refresh the notifications.
 */
package com.mivirex.ayat.nativeapp;

import adhan.NotificationHelper;

import app.geo.HomeActionTask;
import app.geo.InsetsPaddingListener;
import app.geo.PaddedSpinnerAdapter;
import app.geo.RunnableClickListener;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import settings.PrayerSettings;

public final class HomeActivity extends Activity {
    public static final int NONE = 0;
    /**
     * Its preferences field is cast to SharedPreferences wherever a stored value is read.
     */
    public PrayerSettings settings;
    public LinearLayout container;
    public CheckBox arabicCheck, silentCheck, dateCheck, timesCheck, countdownCheck, dailyCheck;
    public Spinner reminderSpinner;
    public SeekBar opacitySeek;

    @Override public final void onCreate(Bundle state) {
        super.onCreate(state);
        settings = new PrayerSettings(this);
        ScrollView scroller = new ScrollView(this);
        scroller.setBackgroundColor(0xFF151515);
        scroller.setOnApplyWindowInsetsListener(new InsetsPaddingListener(0));
        container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        container.setPadding(dp(24), dp(20), dp(24), dp(28));
        scroller.addView(container);
        setContentView(scroller);

        addHeader(22, "إعدادات الإشعارات والأذان");
        // Defaults when a key is absent: arabic, notify and notify_date start off; notify_times,
        // countdown and notify_daily start on.
        arabicCheck = addCheckBox("الأرقام العربية ١٢٣", settings.preferences.getBoolean("arabic", false));
        silentCheck = addCheckBox("تنبيه صامت عند دخول وقت الصلاة", settings.preferences.getBoolean("notify", false));
        dateCheck = addCheckBox("إظهار التاريخ في الإشعارات", settings.preferences.getBoolean("notify_date", false));
        timesCheck = addCheckBox("إظهار مواقيت الصلاة", settings.preferences.getBoolean("notify_times", true));
        countdownCheck = addCheckBox("إظهار العد التنازلي", settings.preferences.getBoolean("countdown", true));
        dailyCheck = addCheckBox("آية اليوم وتذكير التسبيح", settings.preferences.getBoolean("notify_daily", true));

        // The option's index equals the stored minutes divided by 5: 0 is off, 5 is index 1, 10 is
        // index 2 and 15 is index 3.
        String[] options = {"تنبيه مسبق متوقف", "قبل 5 دقائق", "قبل 10 دقائق", "قبل 15 دقيقة"};
        reminderSpinner = new Spinner(this);
        ArrayAdapter<String> adapter = new PaddedSpinnerAdapter(this, this, options);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        reminderSpinner.setAdapter(adapter);
        container.addView(reminderSpinner);
        // Integer division maps stored minutes to an index, so 10 selects index 2 and a value such
        // as 7 truncates to index 1.
        reminderSpinner.setSelection(settings.preferences.getInt("reminder_minutes", 0) / 5);

        addHeader(15, "عتامة الويدجت");
        opacitySeek = new SeekBar(this);
        // The bar's 0..65 range is shifted by 35 below, so it covers opacity 35..100.
        opacitySeek.setMax(65);
        // The default opacity of 86 gives progress 51. A stored value below 35 gives a negative
        // progress, which SeekBar clamps to 0.
        opacitySeek.setProgress(settings.preferences.getInt("opacity", 86) - 35);
        opacitySeek.setContentDescription("عتامة الويدجت");
        container.addView(opacitySeek);
        addButton("حفظ الإعدادات", new HomeActionTask(this, 3));
        addButton("إذن التنبيه الدقيق", new HomeActionTask(this, 0));
        addButton("اتجاه القبلة", new HomeActionTask(this, 1));
        addButton("التقويم الهجري وإمساكية رمضان", new HomeActionTask(this, 2));
    }

    /**
     * Converts density-independent units to whole pixels; at density 3.0, dp(24) returns 72.
     */
    public final int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    public final void addHeader(int size, String text) {
        TextView view = new TextView(this);
        view.setTextColor(0xFFFFFFFF);
        view.setTextSize(size);
        view.setPadding(0, dp(9), 0, dp(7));
        view.setText(text);
        container.addView(view);
    }
    public final CheckBox addCheckBox(String text, boolean checked) {
        CheckBox box = new CheckBox(this);
        box.setTextColor(0xFFFFFFFF);
        box.setText(text);
        box.setChecked(checked);
        container.addView(box);
        return box;
    }
    public final void addButton(String text, Runnable action) {
        Button button = new Button(this);
        button.setText(text);
        // Each button wraps its Runnable in a RunnableClickListener with mode 1, while
        // DownloadsActivity uses mode 0 for the same class.
        button.setOnClickListener(new RunnableClickListener(action, 1));
        container.addView(button);
    }
    @Override public final void onRequestPermissionsResult(int request, String[] names, int[] results) {
        super.onRequestPermissionsResult(request, names, results);
        // Notifications are refreshed for request code 40 whatever the grant results are, so a
        // denial also triggers an update.
        if (request == 40) NotificationHelper.updateNotifications(this);
    }
}
