/*
 * Offers a newer release found by UpdateCheckTask: a dialog naming the version, whose download
 * button opens the download page (ClickActionListener kind 2) and whose other button just closes.
 * Runs on the UI thread.
 */
package common;

import android.app.Activity;
import android.app.AlertDialog;

import app.widget.ClickActionListener;

public final class UpdatePrompt implements Runnable {
	// only kind 4 (the update offer) is built
	public final int kind;
	public final Activity activity;
	public final int versionCode;
	public final String versionName;
	public UpdatePrompt(Activity activity, int versionCode, String versionName, int kind) {
		this.kind = kind;
		this.activity = activity;
		this.versionCode = versionCode;
		this.versionName = versionName;
	}
	@Override
	public final void run() {
		new AlertDialog.Builder(activity)
				.setTitle("تحديث جديد")
				.setMessage("الإصدار " + versionName + " متاح للتنزيل.")
				.setPositiveButton("تنزيل", new ClickActionListener(activity, 2))
				.setNegativeButton("لاحقاً", null)
				.show();
	}
}
