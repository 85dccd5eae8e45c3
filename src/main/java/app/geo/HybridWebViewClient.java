/*
 * Routes WebView traffic for the app's own site. Matching GET requests are served from bundled
 * "ayat-site" assets, while excluded paths and misses fall back to the network. Outside links open
 * in other apps. After an app page loads, the activity opens its section and any pending ayah.
 */
package app.geo;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mivirex.ayat.nativeapp.HybridActivity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

public final class HybridWebViewClient extends WebViewClient {
	public final HybridActivity activity;
	public HybridWebViewClient(HybridActivity activity) {
		this.activity = activity;
	}
	@Override
	public final void onPageFinished(WebView view, String url) {
		if (HybridActivity.isAppUrl(Uri.parse(url))) {
			// pendingSection is cleared before openSection runs, and then the pending ayah is
			// opened.
			activity.pendingSection = null;
			activity.openSection();
			activity.openPendingAyah();
		}
	}
	@Override
	public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {

		final HybridActivity activity = this.activity;		
		Uri uri = request.getUrl();
		// Returning null lets the WebView fetch the request from the network as usual.
		if (!HybridActivity.isAppUrl(uri) || !"GET".equals(request.getMethod())) {
			return null;
		}
		String path = uri.getPath();
		// Paths containing ".." or a backslash are refused, so an asset lookup cannot leave
		// "ayat-site". Portal, API, release and APK paths always go to the network.
		if (path == null || path.contains("..") || path.contains("\\")
				|| path.startsWith("/portal/") || path.startsWith("/api/")
				|| path.equals("/release.json") || path.startsWith("/apk/")) {
			return null;
		}
		// Serves a service worker that unregisters itself.
		if (path.equals("/sw.js")) {
			return new WebResourceResponse("text/javascript", "UTF-8",
					new ByteArrayInputStream("self.addEventListener('install',()=>self.skipWaiting());self.addEventListener('activate',e=>e.waitUntil(self.registration.unregister()));".getBytes(StandardCharsets.UTF_8)));
		}
		// A directory path such as "/quran/" is served as "/quran/index.html".
		if (path.endsWith("/")) {
			path = path.concat("index.html");
		}
		// A path with no dot, such as "/about", is left to the network instead of being looked up
		// as an asset.
		if (!path.contains(".")) {
			return null;
		}
		try {
			// A missing asset throws IOException, and the request then falls back to the network.
			InputStream input = activity.getAssets().open("ayat-site".concat(path));
			String type = URLConnection.guessContentTypeFromName(path);
			// These overrides replace or fill gaps in the name-based guess. Unknown types are sent
			// as octet-stream, and no-store keeps stale copies from being cached.
			if (path.endsWith(".js")) type = "text/javascript";
			if (path.endsWith(".json")) type = "application/json";
			if (path.endsWith(".webmanifest")) type = "application/manifest+json";
			if (path.endsWith(".svg")) type = "image/svg+xml";
			if (type == null) type = "application/octet-stream";
			return new WebResourceResponse(type, "UTF-8", 200, "OK",Collections.singletonMap("Cache-Control", "no-store"), input);
		} catch (IOException ignored) {
			return null;
		}
	}
	@Override
	public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
		final HybridActivity activity = this.activity;
		Uri uri = request.getUrl();
		// False keeps app pages inside the WebView.
		if (HybridActivity.isAppUrl(uri)) {
			return false;
		}
		// Only top-level https and mailto links are handed to another app. Every other non-app
		// navigation, including links in subframes, is blocked by the final true.
		if (request.isForMainFrame() && (
				"https".equals(uri.getScheme())
				|| "mailto".equals(uri.getScheme()))) {
			try {
				activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
			} catch (ActivityNotFoundException ignored) {
				
			}
		}
		return true;
	}
}
