/*
 * Handles taps on a downloaded recitation row. Mode 0 sends the item's JSON, tagged with type
 * "play", to PlaybackUtils through the activity's browser. Any other mode asks for confirmation
 * and passes the deletion to DeleteConfirmListener.
 */
package app.geo;

import android.app.AlertDialog;
import android.view.View;

import com.mivirex.ayat.nativeapp.DownloadsActivity;

import org.json.JSONException;

import app.audio.ReadingAudio;

import app.quran.PlaybackUtils;

public final class DownloadItemClickListener implements View.OnClickListener {
	public final int mode;
	public final DownloadsActivity activity;
	public final ReadingAudio item;
	public DownloadItemClickListener(DownloadsActivity activity,ReadingAudio item,int mode) {
		this.mode=mode;
		this.activity=activity;
		this.item = item;
	}
	@Override
	public final void onClick(View source) {
	
		final ReadingAudio item = this.item;
		final DownloadsActivity activity = this.activity;
		switch(mode){
		
		
		case 0:
		// When the browser is not yet connected, the tap is dropped rather than queued.
		if (activity.browser != null) {
			try {
				PlaybackUtils.handleCommand(activity, activity.browser, item.toJson().put("type", "play"));
			} catch (JSONException ignored) {
			}
		}
		return;
		
		
		default:
		// Only the positive button acts. Cancel passes a null listener, so the dialog simply
		// closes.
		new AlertDialog.Builder(activity)
				.setMessage("حذف التلاوة من الجهاز؟")
				.setPositiveButton("حذف", new DeleteConfirmListener(activity, item))
				.setNegativeButton("إلغاء", null)
				.show();
		return;
	}
		
	}
}
