/*
 * Receives the messages that the page posts through the AyatAndroid object (see hybrid-media.js).
 * Each message is a JSON object; it is parsed and handed with the reply proxy to
 * HybridActivity.onWebMessage. A message that is not a JSON object is dropped.
 */
package app.bridge;

import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

import com.mivirex.ayat.nativeapp.HybridActivity;

import org.json.JSONException;
import org.json.JSONObject;

public final class HybridMessageListener implements WebViewCompat.WebMessageListener {
	// only kind 23 (the page's message listener) is built
	public final int kind;
	public final HybridActivity activity;
	public HybridMessageListener(int kind, HybridActivity activity) {
		this.kind = kind;
		this.activity = activity;
	}
	@Override
	public final void onPostMessage(WebView view, WebMessageCompat message, Uri sourceOrigin, boolean isMainFrame, JavaScriptReplyProxy replyProxy) {
		try {
			activity.onWebMessage(new JSONObject(message.getData()), replyProxy);
		} catch (JSONException ignored) {
		}
	}
}
