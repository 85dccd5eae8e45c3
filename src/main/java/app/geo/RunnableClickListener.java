/*
 * Runs a stored Runnable when a view is clicked. Mode 0 casts it to ToastTask first, so in that
 * mode the action must be a ToastTask.
 */
package app.geo;

import android.view.View;

import app.playback.ToastTask;

public final class RunnableClickListener implements View.OnClickListener {
	public final int mode;
	public final Runnable action;
	public RunnableClickListener(Runnable action,int mode) {
		this.mode=mode;
		this.action = action;
	}
	@Override
	public final void onClick(View source) {
		final Runnable action = (Runnable) this.action;
		switch(mode){
		case 0:
		((ToastTask)action).run();
				return;
		default:action.run();	}

	}
}
