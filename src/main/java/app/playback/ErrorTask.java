/*
 * Reports on the UI thread that the verse image could not be shared, then finishes the activity.
 */
package app.playback;

import android.app.Activity;
import android.widget.Toast;

public final class ErrorTask implements Runnable {
	public final int kind;
	public final Activity activity;
	public ErrorTask(int kind,Activity activity) {
		this.kind=kind;
		this.activity = activity;
	}
	@Override
	public final void run() {
		Toast.makeText(activity, "تعذّرت مشاركة صورة الآية", Toast.LENGTH_LONG).show();
		activity.finish();
	}
}
