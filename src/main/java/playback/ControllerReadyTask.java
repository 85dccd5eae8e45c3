/*
 * Runs when DownloadsActivity's controller future completes: stores the connected controller in
 * browser and rebuilds the list, so the play buttons become enabled. A failed connection leaves
 * browser null and the list as it was.
 */
package playback;

import com.mivirex.ayat.nativeapp.DownloadsActivity;

public final class ControllerReadyTask implements Runnable {
	public final int kind;
	public final DownloadsActivity activity;
	public ControllerReadyTask(int kind,DownloadsActivity activity) {
		this.kind=kind;
		this.activity = activity;
	}
	@Override
	public final void run() {
		try {
			activity.browser = activity.controllerFuture.get();
			activity.refreshList();
		} catch (Exception ignored) {
		}
	}
}
