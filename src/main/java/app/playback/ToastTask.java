/*
 * Runs one of two UI actions, chosen by mode. Mode 20 toasts message and finishes the activity
 * (the end of AyahShareActivity's save). Mode 21 is DownloadsActivity's "save current surah":
 * message is the player's state JSON; the recitation it names is downloaded with
 * AudioFiles.downloadAudio on a background thread while isSaving shows the saving line and
 * disables the button, then the list is rebuilt, with an error on the status line if it failed.
 */
package app.playback;

import android.app.Activity;
import android.widget.Toast;

import app.audio.AudioFiles;
import app.audio.ReadingAudio;

import com.mivirex.ayat.nativeapp.DownloadsActivity;

import org.json.JSONObject;

public final class ToastTask implements Runnable {
	public final int mode;
	public final Activity activity;
	public final Object message;
	public ToastTask(Activity activity,Object message,int mode) {
		this.mode=mode;
		this.activity=activity;
		this.message = message;
	}
	@Override
	public final void run() {
	switch(mode){

		case 20:
		Toast.makeText(activity, (String) message, Toast.LENGTH_LONG).show();
		activity.finish();
		return;


		default:
		final DownloadsActivity downloads = (DownloadsActivity) activity;
		// The button is disabled while saving, so this guards only against a queued second tap.
		if (downloads.isSaving) return;
		downloads.isSaving = true;
		downloads.refreshList();
		new Thread(() -> {
			boolean saved;
			try {
				JSONObject state = (JSONObject) message;
				AudioFiles.downloadAudio(downloads, new ReadingAudio(state.getString("url"), state.optString("title"), state.optString("reader"), state.optInt("chapter"), state.optInt("readerId")));
				saved = true;
			} catch (Exception e) {
				saved = false;
			}
			final boolean done = saved;
			downloads.runOnUiThread(() -> {
				downloads.isSaving = false;
				downloads.refreshList();
				if (!done) downloads.statusView.setText("تعذّر حفظ التلاوة على الجهاز.");
			});
		}, "ayat-save").start();
	}

	}
}
