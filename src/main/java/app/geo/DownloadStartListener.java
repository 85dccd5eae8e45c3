/*
 * Receives WebView downloads and queues them with the system DownloadManager, saving them under
 * the public Downloads folder with a notification on completion. Only https URLs are accepted. If
 * queuing throws a RuntimeException, the URL is offered to another app instead.
 */
package app.geo;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;

import com.mivirex.ayat.nativeapp.HybridActivity;

public final class DownloadStartListener implements DownloadListener {
	public final HybridActivity activity;
	public DownloadStartListener(HybridActivity activity) {
		this.activity = activity;
	}
	@Override
	public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
	
		final HybridActivity activity = this.activity;
		Uri uri = Uri.parse(url);
		// Any other scheme, such as http or data, is dropped without feedback.
		if (!"https".equals(uri.getScheme())) {
			return;
		}
		try {
			DownloadManager.Request request = new DownloadManager.Request(uri)
					.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
					.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimeType)
					);
			// The WebView's user agent is copied so the server sees the same client as the page
			// did.
			if (userAgent != null) {
				request.addRequestHeader("User-Agent", userAgent);
			}
			// Cookies are only forwarded to the app's own site.
			if (HybridActivity.isAppUrl(uri)) {
				String cookie = CookieManager.getInstance().getCookie(url);
				if (cookie != null) {
					request.addRequestHeader("Cookie", cookie);
				}
			}
			// This throws, and moves to the view fallback, when DownloadManager is unavailable or
			// the destination cannot be set.
			activity.getSystemService(DownloadManager.class).enqueue(request);
		} catch (RuntimeException ignored) {
			try {
				// If no app can open the URL, the download is silently abandoned.
				activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
			} catch (ActivityNotFoundException notFound) {
				
			}
		}
	}
}
