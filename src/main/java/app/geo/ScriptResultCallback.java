/*
 * Ignores the value returned by an evaluated script and uses its completion as the signal to open
 * the pending ayah.
 */
package app.geo;

import android.webkit.ValueCallback;

import com.mivirex.ayat.nativeapp.HybridActivity;

public final class ScriptResultCallback implements ValueCallback {
	public final HybridActivity activity;
	public ScriptResultCallback(HybridActivity activity) {
		this.activity = activity;
	}
	@Override
	public final void onReceiveValue(Object value) {
		String ack = (String) value;
		final HybridActivity activity = this.activity;
		activity.openPendingAyah();
	}
}
