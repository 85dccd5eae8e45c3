/*
 * Dialog button listener whose action is fixed at construction by kind: either it finishes the
 * host activity, cast to the type that kind names, or it opens a web page in a browser.
 */
package app.widget;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.mivirex.ayat.nativeapp.HybridActivity;
import com.mivirex.ayat.widgets.ReferenceWidgetSettings;
import com.mivirex.ayat.widgets.WidgetConfiguration;

// Click listener for alert dialog buttons; the kind selects the action.
public final class ClickActionListener implements DialogInterface.OnClickListener {

  // 0 = finish the ReferenceWidgetSettings activity
  // 1 = finish the WidgetConfiguration activity
  // other = open the download page in the default browser
  public final int kind;
  public final Activity hostActivity;
  public ClickActionListener(Activity activity, int kind) {
    this.kind = kind;
    this.hostActivity = activity;
  }
  @Override
  public final void onClick(DialogInterface dialog, int which) {
    Activity host = hostActivity;
    switch (kind) {
        case 0: ((ReferenceWidgetSettings) host).finish(); break;
        case 1: ((WidgetConfiguration) host).finish(); break;
        default:
            // For any kind other than 0 or 1 the host is cast to HybridActivity, so passing
            // another activity with such a kind throws ClassCastException.
            HybridActivity activity = (HybridActivity) host;
            Intent intent = new Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://downloads.example/download-app/"));
            // Without an app that can view the link, startActivity throws
            // ActivityNotFoundException; it is swallowed, so the dialog simply closes.
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException ignored) {}
            break;
    }
  }

}
