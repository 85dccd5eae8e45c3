/*
 * Executor handed with a controller future's listener: runs each task on the activity's main
 * thread. Kind 2 serves DownloadsActivity and kind 3 HybridActivity; both run the same way.
 */
package session;

import android.app.Activity;

import java.util.concurrent.Executor;

public final class MainThreadExecutor implements Executor {
	public final int kind;
	public final Activity activity;
	public MainThreadExecutor(int kind,Activity activity) {
		this.kind=kind;
		this.activity = activity;
	}
	@Override
	public final void execute(Runnable task) {
		activity.runOnUiThread(task);
	}
}
