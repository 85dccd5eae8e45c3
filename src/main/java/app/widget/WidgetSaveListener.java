/*
 * Handles the positive button of the widget setup dialog by saving that widget's options and
 * closing the setup activity with a success result. The values are written under keys prefixed by
 * the widget id, the widget is redrawn, alarms are rescheduled, and then the activity returns
 * RESULT_OK with the widget id.
 */
package app.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.mivirex.ayat.prayer.PrayerUpdates;
import com.mivirex.ayat.widgets.ReferenceWidgetSettings;

// Finalizes widget setup (Save): stores the chosen options and returns success.
public final class WidgetSaveListener implements DialogInterface.OnClickListener {

  public final ReferenceWidgetSettings settings;
  public final SharedPreferences prefs;
  public final int widgetId;
  public final SeekBar opacityBar;
  public final Spinner themeSpinner;
  public final CheckBox arabicCheckBox;
  public final String keySuffix;
  public final CheckBox secondCheckBox;
  public final int layoutType;

  public WidgetSaveListener(
    ReferenceWidgetSettings settings,
    SharedPreferences prefs,
    int widgetId,
    SeekBar opacityBar,
    Spinner themeSpinner,
    CheckBox arabicCheckBox,
    String keySuffix,
    CheckBox secondCheckBox,
    int layoutType
  ) {
    this.settings = settings;
    this.prefs = prefs;
    this.widgetId = widgetId;
    this.opacityBar = opacityBar;
    this.themeSpinner = themeSpinner;
    this.arabicCheckBox = arabicCheckBox;
    this.keySuffix = keySuffix;
    this.secondCheckBox = secondCheckBox;
    this.layoutType = layoutType;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    ReferenceWidgetSettings self = settings;
    // The stored opacity is the seek bar progress plus 45, so progress 0 is saved as 45. keySuffix
    // names the key for the second checkbox, which differs by caller.
    prefs
      .edit()
      .putInt(widgetId + "-opacity", opacityBar.getProgress() + 45)
      .putInt(widgetId + "-theme", themeSpinner.getSelectedItemPosition())
      .putBoolean(widgetId + "-arabic", arabicCheckBox.isChecked())
      .putBoolean(widgetId + keySuffix, secondCheckBox.isChecked())
      .apply();

    // apply() updates the in-memory preferences at once, so this redraw already reads the new
    // values even though the disk write may still be pending.
    ReferenceWidgetProvider.updateWidget(self, widgetId, layoutType);
    PrayerUpdates.scheduleAlarms(self);

    Intent result = new Intent()
      .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
    // The result carries EXTRA_APPWIDGET_ID, which the widget host expects from a configuration
    // activity before it keeps the widget.
    self.setResult(Activity.RESULT_OK, result);
    self.finish();
  }
}
