/*
 * Hosts the hybrid web app in a WebView limited to one HTTPS origin and connects it to native
 * prayer-time calculation, notifications, widgets and media playback. onCreate configures the
 * WebView, injects a media script and message listener when the WebView supports both, loads a
 * hash route chosen from the launch intent, and starts building a media controller. Page messages
 * reach onWebMessage, which answers prayer-time requests, stores a page-supplied schedule, opens
 * native screens or forwards media commands. The section, chapter and ayah fields hold a
 * destination requested by an intent until the page can act on it.
 */
package com.mivirex.ayat.nativeapp;

import player.TaskRunnable;

import adhan.CalculationParameters;
import adhan.NotificationHelper;
import adhan.Prayer;
import adhan.PrayerCalculator;
import adhan.PrayerConfig;
import adhan.PrayerTime;

import app.bridge.HybridMessageListener;
import app.geo.DownloadStartListener;
import app.geo.GeolocationChromeClient;
import app.geo.HybridWebViewClient;
import app.geo.InsetsPaddingListener;
import app.geo.ScriptResultCallback;
import app.geo.UpdateCheckTask;
import app.quran.PlaybackUtils;
import app.widget.ReferenceWidgetProvider;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.media3.session.MediaController;
import androidx.media3.session.SessionToken;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.google.common.util.concurrent.ListenableFuture;

import com.mivirex.ayat.audio.AyatMediaService;
import com.mivirex.ayat.prayer.PrayerUpdates;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.Locale;



import org.json.JSONException;
import org.json.JSONObject;

import session.MainThreadExecutor;

import settings.PrayerSettings;

public final class HybridActivity extends Activity {
    public static final int NO_FLAGS = 0;

    /**
     * Main-thread handler; onResume posts pendingPlayback here and onPause removes it, so a queued
     * run is dropped when the activity leaves the foreground.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final TaskRunnable pendingPlayback = new TaskRunnable(2, this);
    public WebView webView;
    public ListenableFuture<MediaController> controllerFuture;
    public MediaController mediaBrowser;
    /**
     * Last media state JSON that pendingPlayback sent to the page; an equal state is not sent again.
     */
    public String lastStateJson;
    /**
     * Media message kept while mediaBrowser is still null, instead of being dropped; see the
     * default branch of onWebMessage for which message wins.
     */
    public JSONObject pendingMessage;
    /**
     * Geolocation callback waiting for the result of permission request 803;
     * onRequestPermissionsResult answers it once and then clears it.
     */
    public GeolocationPermissions.Callback locationCallback;
    /**
     * True between onResume and onPause.
     */
    public boolean resumed;
    /**
     * Zero means no ayah is pending; only readAyahExtras sets a nonzero value, and onNewIntent
     * resets it to zero for section intents.
     */
    public int chapter;
    public int ayah;
    /**
     * Section name waiting to be clicked in the page; openSection consumes it.
     */
    public String section;
    public String pendingSection;

    public static boolean isAppUrl(Uri uri) {
        return "https".equals(uri.getScheme()) && uri.getHost() != null &&
            uri.getUserInfo() == null && (uri.getPort() == -1 || uri.getPort() == 443) &&
            Uri.parse("https://hybrid.example").getHost().equalsIgnoreCase(uri.getHost());
    }

    /**
     * Copies the extras only when both are in range, chapter 1 to 114 and ayah 1 to 286. A missing
     * extra reads as 0 and fails the check, so earlier values stay; chapter 2 with ayah 300 is
     * also rejected whole.
     */
    public final void readAyahExtras(Intent intent) {
        int intentChapter = intent.getIntExtra("chapter", 0);
        int intentAyah = intent.getIntExtra("ayah", 0);
        if (intentChapter >= 1 && intentChapter <= 114 && intentAyah > 0 && intentAyah <= 286) {
            chapter = intentChapter;
            ayah = intentAyah;
        }
    }

    /**
     * Dispatches on the message's type. Unknown types are treated as media commands.
     */
    public final void onWebMessage(JSONObject message, JavaScriptReplyProxy replyProxy) {
        String type = message.optString("type");
        switch (type) {
            case "prayerTimes":
                try {
                    // Null means an unsupported method id, and then the page gets no reply at all.
                    PrayerConfig config = updateLocation(message);
                    if (config == null) {
                        return;
                    }
                    ZoneId zone = config.zone();
                    double latitude = config.latitude();
                    double longitude = config.longitude();
                    // Today is taken in the zone updateLocation resolved, so the date follows the
                    // page's offset when it differs from the device's.
                    LocalDate date = LocalDate.now(zone);
                    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HH:mm", Locale.ROOT);
                    JSONObject times = new JSONObject().put("source", "android").put("lat", latitude).put("lng", longitude);
                    for (PrayerTime time : PrayerCalculator.times(config, date)) {
                        // Each prayer is stored under its lowercased enum name, with the time as
                        // 24-hour HH:mm.
                        times.put(time.prayer().name().toLowerCase(Locale.ROOT), time.time().format(formatter));
                    }
                    times.put("sunrise", PrayerCalculator.sunrise(config, date).format(formatter));
                    // The requestId is echoed back so the page can match the reply to its request;
                    // it is 0 when the request had none.
                    String reply = new JSONObject().put("requestId", message.optInt("requestId")).put("times", times).toString();
                    // If this check fails, the thrown exception is caught below, so the page
                    // simply receives nothing.
                    replyProxy.postMessage(reply);
                } catch (Exception ignored) {
                }
                break;
            case "downloads":
                startActivity(new Intent(this, DownloadsActivity.class));
                break;
            case "settings":
                startActivity(new Intent(this, HomeActivity.class));
                break;
            case "pageSchedule": {
                DateTimeFormatter formatter = NotificationHelper.timeFormat;
                JSONObject times = message.optJSONObject("times");
                // The offset is in minutes from UTC and may not exceed 18 hours.
                int offset = message.optInt("offset", 9999);
                // The default of 9999 fails the bound, so a message with no offset is dropped just
                // like one with no times.
                if (times == null || Math.abs((long) offset) > 1080L) {
                    return;
                }
                SharedPreferences.Editor editor = getSharedPreferences("page_prayers", 0).edit();
                for (Prayer prayer : Prayer.values()) {
                    String value = times.optString(prayer.name().toLowerCase(Locale.ROOT));
                    // Each prayer time must be 24-hour HH:mm. The first missing or malformed time
                    // returns before apply, so nothing from a partial schedule is saved.
                    if (!value.matches("(?:[01][0-9]|2[0-3]):[0-5][0-9]")) {
                        return;
                    }
                    editor.putString(prayer.name(), value);
                }
                // The stored date is today at the page's offset; for example, offset 180 gives the
                // current date at UTC+03:00.
                editor.putBoolean("from_salah", true).putInt("offset", offset)
                    .putString("date", LocalDate.now(ZoneOffset.ofTotalSeconds(offset * 60)).toString())
                    .apply();
                // The location update is optional. Its failures are ignored so the stored schedule
                // still drives notifications and alarms.
                if (message.has("lat") && message.has("lng")) {
                    try {
                        updateLocation(message);
                    } catch (Exception ignored) {
                    }
                }
                NotificationHelper.updateNotifications(this);
                PrayerUpdates.scheduleAlarms(this);
                break;
            }
            default:
                // With a connected browser, commands are forwarded straight to PlaybackUtils.
                if (mediaBrowser != null) {
                    PlaybackUtils.handleCommand(this, mediaBrowser, message);
                    break;
                }
                // Keep the first queued message unless a later one asks to play.
                if (!"play".equals(message.optString("type")) && pendingMessage != null) {
                    break;
                }
                pendingMessage = message;
                break;
        }
    }

    /**
     * Builds a PrayerConfig from the message and saves it when it differs from the stored one.
     * getDouble throws JSONException when lat or lng is missing; an unknown method id returns null
     * without saving.
     */
    public final PrayerConfig updateLocation(JSONObject message) throws JSONException {
        double latitude = message.getDouble("lat");
        double longitude = message.getDouble("lng");
        int methodId = message.optInt("method", 2);
        CalculationParameters method;
        // Method ids 1 to 5 map to fixed parameter sets; a missing id defaults to 2, and any other
        // id gives null.
        switch (methodId) {
            case 1:
                method = CalculationParameters.KARACHI;
                break;
            case 2:
                method = CalculationParameters.ISNA;
                break;
            case 3:
                method = CalculationParameters.MWL;
                break;
            case 4:
                method = CalculationParameters.MAKKAH;
                break;
            case 5:
                method = CalculationParameters.EGYPT;
                break;
            default:
                method = null;
                break;
        }
        if (method == null) {
            return null;
        }
        PrayerSettings settings = new PrayerSettings(this);
        PrayerConfig saved = settings.getConfig();
        ZoneId systemZone = ZoneId.systemDefault();
        // Offset is in minutes and defaults to the device's current offset.
        int offset = message.optInt("offset", systemZone.getRules().getOffset(Instant.now()).getTotalSeconds() / 60);
        // A fixed offset is used only when the page's offset differs from the device's; otherwise
        // the region zone is kept with its daylight-saving rules. On a device at +60, a page
        // sending 60 keeps the system zone, while 120 gives +02:00.
        ZoneId zone = offset != systemZone.getRules().getOffset(Instant.now()).getTotalSeconds() / 60
            ? ZoneOffset.ofTotalSeconds(offset * 60) : systemZone;
        // The hanafi flag is never taken from the page: it is carried over from the saved config,
        // or false when none is saved.
        PrayerConfig config = new PrayerConfig(latitude, longitude, zone, method, saved != null && saved.hanafi());
        String city = message.optString("city");
        // Writes and refreshes only when the config or the city changed, so repeated identical
        // messages cost nothing.
        if (!config.equals(saved) || !city.equals(settings.getCity())) {
            SharedPreferences preferences = (SharedPreferences) settings.preferences;
            // These three values are read and written back unchanged; the defaults false, 86 and
            // false become stored values if the keys were absent.
            boolean arabic = preferences.getBoolean("arabic", false);
            int opacity = preferences.getInt("opacity", 86);
            boolean notify = preferences.getBoolean("notify", false);
            preferences.edit().putBoolean("location_from_site", true)
                .putString("latitude", Double.toString(config.latitude()))
                .putString("longitude", Double.toString(config.longitude()))
                .putString("zone", config.zone().getId())
                .putString("method", config.method().name())
                .putBoolean("hanafi", config.hanafi())
                .putBoolean("arabic", arabic)
                .putInt("opacity", opacity)
                .putBoolean("notify", notify)
                .apply();
            preferences.edit().putString("city", city).apply();
            NotificationHelper.updateNotifications(this);
            // Refreshes widget indexes 0 through 3.
            for (int widget = 0; widget < 4; widget++) {
                ReferenceWidgetProvider.updateWidgetsOfType(this, widget);
            }
            Class[] providers = ReferenceWidgetProvider.WIDGET_CLASSES;
            PrayerUpdates.scheduleAlarms(this);
        }
        return config;
    }

    /**
     * The optional chaining makes this a no-op until the page defines its hook. chapter and ayah
     * are not cleared here.
     */
    public final void openPendingAyah() {
        if (chapter > 0 && webView != null) {
            String script = "window.__ayatHybrid?.openAyah(" + chapter + "," + ayah + ")";
            webView.evaluateJavascript(script, null);
        }
    }

    /**
     * section is cleared before the name is checked, so an unknown name is dropped rather than
     * retried. Only the three listed names are ever placed into the selector.
     */
    public final void openSection() {
        String target = section;
        if (webView == null || target == null) {
            return;
        }
        section = null;
        if ("dhikr".equals(target) || "salah".equals(target) || "tarteel".equals(target)) {
            String script = "document.querySelector('#sections [data-section=" + target + "]')?.click()";
            webView.evaluateJavascript(script, null);
        }
    }

    @Override public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        webView = new WebView(this);
        webView.setBackgroundColor(0xffefe7d6);
        webView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        webView.setOnApplyWindowInsetsListener(new InsetsPaddingListener(1));

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSupportMultipleWindows(false);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, false);
        boolean mediaBridge = WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER) && WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT);
        if (mediaBridge) {
            try {
                String script;
                // Reads the whole asset into memory and decodes it as UTF-8.
                try (InputStream input = getAssets().open("hybrid-media.js")) {
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int count;
                    while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
                    script = output.toString("UTF-8");
                }
                // The listener and the document-start script are both limited to the app origin.
                // An IOException while reading the asset turns the bridge off, so no controller is
                // started.
                WebViewCompat.addWebMessageListener(webView, "AyatAndroid", Collections.singleton("https://hybrid.example"), new HybridMessageListener(23, this));
                WebViewCompat.addDocumentStartJavaScript(webView, script, Collections.singleton("https://hybrid.example"));
            } catch (IOException e) { mediaBridge = false; }
        }
        webView.setWebViewClient(new HybridWebViewClient(this));
        webView.setWebChromeClient(new GeolocationChromeClient(this));
        webView.setDownloadListener(new DownloadStartListener(this));
        setContentView(webView);
        // The update check runs only on a fresh MAIN launch, not when the activity is recreated
        // from saved state.
        if (bundle == null && Intent.ACTION_MAIN.equals(getIntent().getAction())) new Thread(new UpdateCheckTask(this, 0), "ayat-release").start();

        section = getIntent().getStringExtra("section");
        readAyahExtras(getIntent());
        if (bundle == null || webView.restoreState(bundle) == null) {
            String target = "https://hybrid.example/";
            String sourceSection = getIntent().getStringExtra("section");
            if ("dhikr".equals(sourceSection)) {
                target += "#dhikr";
            } else if ("tarteel".equals(sourceSection) || chapter > 0) {
                target += "#tarteel";
            } else {
                target += "#salah";
            }
            webView.loadUrl(target);
        }

        // The future is kept in controllerFuture, and onDestroy releases it.
        if (mediaBridge) {
            ComponentName service = new ComponentName(this, AyatMediaService.class);
            controllerFuture = new MediaController.Builder(this, new SessionToken(this, service)).buildAsync();
            controllerFuture.addListener(new UpdateCheckTask(this, 1), new MainThreadExecutor(3, this));
        }
    }

    /**
     * A section intent wins and clears any pending ayah. Otherwise a valid ayah intent clicks the
     * tarteel tab, with ScriptResultCallback receiving the result.
     */
    @Override public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String target = intent.getStringExtra("section");
        if ("dhikr".equals(target) || "salah".equals(target) || "tarteel".equals(target)) {
            section = target;
            chapter = 0;
            ayah = 0;
            openSection();
            return;
        }
        readAyahExtras(intent);
        if (chapter > 0 && webView != null) {
            webView.evaluateJavascript(
                "document.querySelector('#sections [data-section=tarteel]')?.click()",
                new ScriptResultCallback(this));
        }
    }

    /**
     * Saving the WebView state before super puts its history into the bundle that onCreate passes
     * to restoreState.
     */
    @Override public final void onSaveInstanceState(Bundle outState) {
        webView.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override public final void onResume() {
        super.onResume();
        resumed = true;
        handler.removeCallbacks(pendingPlayback);
        // Removing the callback first keeps at most one run of pendingPlayback queued.
        handler.post(pendingPlayback);

        // On API 33 and later without notification permission, the request is made at most once
        // ever, remembered under "asked". In that case notifications and alarms are not refreshed
        // here; the 804 result refreshes notifications instead.
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            android.content.SharedPreferences preferences = getSharedPreferences("panel_permission", MODE_PRIVATE);
            if (!preferences.getBoolean("asked", false)) {
                preferences.edit().putBoolean("asked", true).apply();
                requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, 804);
            }
        } else {
            NotificationHelper.updateNotifications(this);
            PrayerUpdates.scheduleAlarms(this);
        }
    }

    @Override public final void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request 804 is the notification permission; 803 answers the WebView's pending
        // geolocation request.
        if (requestCode == 804) NotificationHelper.updateNotifications(this);
        if (requestCode != 803 || locationCallback == null) {
            return;
        }
        // An empty result array, as from a cancelled dialog, counts as denied. The false retain
        // flag keeps the answer from being remembered.
        boolean allowed = grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED;
        locationCallback.invoke("https://hybrid.example", allowed, false);
        locationCallback = null;
    }

    @Override public final void onPause() {
        resumed = false;
        handler.removeCallbacks(pendingPlayback);
        super.onPause();
    }

    @Override public final void onDestroy() {
        if (controllerFuture != null) MediaController.releaseFuture(controllerFuture);
        // After webView is nulled, openSection and openPendingAyah become no-ops.
        webView.destroy();
        webView = null;
        super.onDestroy();
    }

    /**
     * Back steps through the WebView's history before leaving the activity.
     */
    @Override public final void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

}
