/*
 * Finishes the host activity when its dialog is cancelled, casting the host by kind.
 */
package app.widget;

import android.app.Activity;
import android.content.DialogInterface;

import com.mivirex.ayat.widgets.ReferenceWidgetSettings;
import com.mivirex.ayat.widgets.WidgetConfiguration;

// Dismiss action listener for canceling the alert dialog being shown.
public final class CancelActionListener implements DialogInterface.OnCancelListener {

  public final int kind;
  public final Activity hostActivity;
  public CancelActionListener(Activity activity, int kind) {
    this.kind = kind;
    this.hostActivity = activity;
  }
  @Override
  public final void onCancel(DialogInterface dialog) {
    Activity host = hostActivity;
    switch (kind) {
        case 0: ((ReferenceWidgetSettings) host).finish(); break;
        // Every kind other than 0 casts to WidgetConfiguration, so unlike the click listener this
        // one has no browser case.
        default: ((WidgetConfiguration) host).finish(); break;
    }
  }

}
