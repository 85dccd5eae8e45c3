/*
 * Answers WebView geolocation prompts: origins that fail HybridActivity.isAppUrl are denied at
 * once, app origins are allowed when coarse location is already granted, and otherwise the
 * callback is parked on the activity while Android asks the user.
 */
package app.geo;

import android.net.Uri;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;

import com.mivirex.ayat.nativeapp.HybridActivity;

// Handles geolocation prompts from the web layer.
// Checks the origin is a trusted app URL, then requests Android's
// ACCESS_COARSE_LOCATION if not already granted.
public final class GeolocationChromeClient extends WebChromeClient {

    public final HybridActivity activity;

    public GeolocationChromeClient(HybridActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        if (!HybridActivity.isAppUrl(Uri.parse(origin))) {
            // Passing false for retain means the WebView does not remember the answer, so each
            // prompt comes back here.
            callback.invoke(origin, false, false);
            return;
        }

        // Zero is PackageManager.PERMISSION_GRANTED.
        if (activity.checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == 0) {
            callback.invoke(origin, true, false);
        } else {
            // Keep the callback until the permission result arrives
            activity.locationCallback = callback;
            activity.requestPermissions(
                new String[]{"android.permission.ACCESS_COARSE_LOCATION"},
                803
            );
        }
    }
}
