/*
 * The per-widget settings dialog, its save and cancel paths, and onDeleted.
 */
package com.mivirex.ayat.widgets;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.appwidget.*;
import android.content.*;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.*;
import com.mivirex.ayat.R;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

/**
 * Widget settings are stored in "reference_widgets" under keys of the form "<id>-<name>", while
 * "prayer" holds the app-wide values the form falls back on.
 */
@RunWith(RobolectricTestRunner.class)
public class ReferenceWidgetSettingsTest {
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences widgets = app.getSharedPreferences("reference_widgets", 0);
    final SharedPreferences prayer = app.getSharedPreferences("prayer", 0);
    final ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(app));

    /** Places a widget of the provider under the id, as the host does before configuring it. */
    static int place(int id, Class<?> provider) {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(RuntimeEnvironment.getApplication(), provider);
        shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).addBoundWidget(id, info);
        return id;
    }

    static <T extends Activity> T open(Class<T> type, int id) {
        // setup() runs the activity through create, start and resume, so the dialog is already
        // shown on return.
        return Robolectric.buildActivity(type, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
    }

    static ReferenceWidgetSettings open(int id) {
        return open(ReferenceWidgetSettings.class, id);
    }

    /** Clicks a button of the shown dialog; the dialog posts the click to the main looper. */
    static void click(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialog's form fields of one type, in order. */
    static <T> List<T> fields(Class<T> type) {
        // Only direct children of the dialog's view are searched, in layout order, so a field
        // nested inside another group would not be found.
        ViewGroup form = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        List<T> found = new ArrayList<>();
        for (int i = 0; i < form.getChildCount(); i++) {
            if (type.isInstance(form.getChildAt(i))) found.add(type.cast(form.getChildAt(i)));
        }
        return found;
    }

    @Test public void saveStoresTheValuesUnderTheWidgetAndRedrawsIt() {
        int id = place(21, TimelineWidget.class);
        // commit() writes at once, so the activity reads these values as it opens.
        prayer.edit().putBoolean("arabic", true).putInt("opacity", 70).commit();
        ReferenceWidgetSettings activity = open(id);
        List<CheckBox> boxes = fields(CheckBox.class);
        SeekBar opacity = fields(SeekBar.class).get(0);
        // The first box takes the app-wide Arabic value; the second is the sunrise switch shown
        // for this widget type, and it starts off.
        assertTrue(boxes.get(0).isChecked());
        assertEquals("عرض الشروق", boxes.get(1).getText().toString());
        assertFalse(boxes.get(1).isChecked());
        // The app-wide opacity of 70 shows as progress 25; together with progress 10 saving as 55
        // below, this pins the form's conversion both ways.
        assertEquals(25, opacity.getProgress());
        // The widget has no view until it is saved; after the save the host holds one containing
        // the reference card.
        assertNull(host.getViewFor(id));
        fields(Spinner.class).get(0).setSelection(2);
        boxes.get(0).setChecked(false);
        boxes.get(1).setChecked(true);
        opacity.setProgress(10);
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(55, widgets.getInt(id + "-opacity", 0));
        assertEquals(2, widgets.getInt(id + "-theme", 0));
        assertFalse(widgets.getBoolean(id + "-arabic", true));
        assertTrue(widgets.getBoolean(id + "-sunrise", false));
        assertNotNull(host.getViewFor(id).findViewById(R.id.reference_card));
        // The host gets RESULT_OK with the widget id as it expects, and the activity finishes.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
    }

    /**
     * The widget's own keys win over the app-wide ones; the second box here is the countdown
     * switch, which starts on when the widget has no countdown key.
     */
    @Test public void formPrefersTheWidgetsOwnValuesAndShowsTheSwitchByType() {
        prayer.edit().putBoolean("arabic", true).putInt("opacity", 70).commit();
        widgets.edit().putBoolean("22-arabic", false).putInt("22-opacity", 30).commit();
        open(place(22, DayWidget.class));
        assertFalse(fields(CheckBox.class).get(0).isChecked());
        assertEquals("عرض العدّ التنازلي", fields(CheckBox.class).get(1).getText().toString());
        assertTrue(fields(CheckBox.class).get(1).isChecked());
        assertEquals(0, fields(SeekBar.class).get(0).getProgress());
        // The player and the verse card have no time switch; its countdown key is still saved.
        open(place(23, QuranWidget.class));
        assertEquals(1, fields(CheckBox.class).size());
        click(DialogInterface.BUTTON_POSITIVE);
        // The default passed is true, so this passes only if saving writes the countdown key as
        // false even though the form has no box for it.
        assertFalse(widgets.getBoolean("23-countdown", true));
    }

    /**
     * The negative button and a back press, done through cancel(), both end with RESULT_CANCELED
     * and write no key.
     */
    @Test public void cancelBackAndUnknownWidgetFinishWithoutSaving() {
        int id = place(24, TodayAyahWidget.class);
        ReferenceWidgetSettings cancelled = open(id);
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(cancelled.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
        ReferenceWidgetSettings back = open(id);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(back.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
        assertTrue(widgets.getAll().isEmpty());
        // The dialog record is reset so the null check below shows that id 99, never placed,
        // finishes without any dialog.
        ShadowAlertDialog.reset();
        ReferenceWidgetSettings unknown = open(99);
        assertTrue(unknown.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unknown).getResultCode());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Two widgets, 5 and 6, get five keys each. Deleting widget 5 leaves only widget 6's five
     * keys, so removal goes by key name and not by the stored type.
     */
    @Test public void onDeletedRemovesOnlyThatWidgetsFiveKeys() {
        SharedPreferences.Editor editor = widgets.edit();
        for (String key : new String[] {"-opacity", "-arabic", "-sunrise", "-theme", "-countdown"}) {
            editor.putInt(5 + key, 1).putInt(6 + key, 1);
        }
        editor.commit();
        new DayWidget().onDeleted(app, new int[] {5});
        assertEquals(5, widgets.getAll().size());
        assertTrue(widgets.getAll().keySet().stream().allMatch(key -> key.startsWith("6-")));
    }
}
