/*
 * Runs one of two background jobs, chosen by mode when the task is built. Mode 0 fetches a release
 * JSON over HTTPS and, when its versionCode is above 70, posts an UpdatePrompt to the UI thread.
 * Any other mode stores the result of the activity's controllerFuture in mediaBrowser and then
 * delivers any pendingMessage through PlaybackUtils. Both paths swallow every exception, so a
 * failure leaves the activity unchanged.
 */
package app.geo;

import android.app.Activity;

import com.mivirex.ayat.nativeapp.HybridActivity;

import app.quran.PlaybackUtils;

import common.UpdatePrompt;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;


import org.json.JSONObject;

public final class UpdateCheckTask implements Runnable {
	public final int mode;
	public final HybridActivity activity;
	public UpdateCheckTask(HybridActivity activity, int mode) {
		this.mode=mode;
		this.activity = activity;
	}
	@Override
	public final void run() {
		switch(mode){
		
		case 0: {
		final Activity activity = this.activity; 
		HttpsURLConnection connection = null;
		try {
			connection = (HttpsURLConnection) new URL("https://updates.example/apk/release.json").openConnection();
			// A redirect response is not followed, so it fails the 200 check below and the check
			// ends quietly.
			connection.setInstanceFollowRedirects(false);
			connection.setConnectTimeout(4000);
			connection.setReadTimeout(4000);
			connection.setUseCaches(false);
			if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
				return;
			}
			StringBuilder content = new StringBuilder();
			char[] buffer = new char[1024];
			boolean tooBig = false;
			try (InputStreamReader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
				for (int n; (n = reader.read(buffer)) != -1; ) {
					// The cap counts chars, not bytes, at 32768. For example, with 32000 chars
					// held, a 1024-char read would reach 33024, so reading stops and the whole
					// body is dropped.
					if (content.length() + n > 32 * 1024) {
						tooBig = true;
						break;
					}
					content.append(buffer, 0, n);
				}
			}
			if (tooBig) {
				return;
			}
			JSONObject json = new JSONObject(content.toString());
			int latest = json.getInt("versionCode");
			if (latest > 70) {
				final String name = json.optString("version", Integer.toString(latest));
				// UpdatePrompt touches the activity, so it is posted to the UI thread instead of
				// running on this worker.
				activity.runOnUiThread(new UpdatePrompt(activity, latest, name, 4));
			}
		} catch (Exception ignored) {
		} finally {
			if (connection != null) {
				// Disconnecting in finally also releases the connection after the early returns
				// and after parse errors.
				connection.disconnect();
			}
		}
		return;
		}
		
		
		default: {
		final HybridActivity activity = this.activity;
		if (activity.webView != null) {
			try {
				// Only runs while a webView exists. A message that arrived before the browser was
				// ready is sent once and then cleared, so it is not replayed.
				activity.mediaBrowser = activity.controllerFuture.get();
				if (activity.pendingMessage != null) {
					PlaybackUtils.handleCommand(activity, activity.mediaBrowser, activity.pendingMessage);
					activity.pendingMessage = null;
				}
			} catch (Exception ignored) {
			}
		}
		return;
		}

	}
		
	}
}
