/*
 * Deletes a recitation's cached audio once the user confirms the dialog, then refreshes the
 * downloads list.
 */
package app.geo;

import android.content.DialogInterface;

import com.mivirex.ayat.nativeapp.DownloadsActivity;

import app.audio.AudioFiles;
import app.audio.ReadingAudio;

public final class DeleteConfirmListener implements DialogInterface.OnClickListener {
	public final DownloadsActivity activity;
	public final ReadingAudio item;
	public DeleteConfirmListener(DownloadsActivity activity,ReadingAudio item) {
		this.activity=activity;
		this.item = item;
	}
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		final ReadingAudio item = this.item;
		final DownloadsActivity activity = this.activity;
	
		try {
			AudioFiles.deleteCachedAudio(activity, item);
			// The list is refreshed only after a successful delete. Any exception instead shows an
			// Arabic error in statusView and leaves the list as it was.
			activity.refreshList();
		} catch (Exception e) {
			activity.statusView.setText("تعذّر حذف الملف.");
		}
	}
}
