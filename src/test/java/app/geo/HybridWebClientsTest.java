/*
 * Issue 6, jobs 2, 4 and 5, through the clients HybridActivity gives its WebView: navigation stays
 * on the app origin, the page's location prompt, and downloads started from the page.
 */
package app.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mivirex.ayat.audio.MediaTestHost;
import com.mivirex.ayat.nativeapp.HybridActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class HybridWebClientsTest {
    private HybridActivity activity;
    private WebView webView;

    @Before public void setUp() {
        MediaTestHost.bind();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity = Robolectric.buildActivity(HybridActivity.class).setup().get();
        webView = activity.webView;
    }

    @After public void tearDown() {
        MediaTestHost.release();
    }

    private static WebResourceRequest request(String url, String method, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** Whether the link is kept from the WebView, and the URI of the app asked to open it. */
    private String follow(String url, boolean mainFrame) {
        boolean blocked = shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request(url, "GET", mainFrame));
        Intent started = shadowOf(activity).getNextStartedActivity();
        return blocked + (started == null ? "" : " " + started.getAction() + " " + started.getData());
    }

    @Test public void appPagesStayOthersLeave() {
        assertEquals("false", follow("https://hybrid.example/#dhikr", true));
        assertEquals("true android.intent.action.VIEW https://example.org/a", follow("https://example.org/a", true));
        assertEquals("true android.intent.action.VIEW mailto:a@example.org", follow("mailto:a@example.org", true));
    }

    @Test public void originAndSchemeRules() {
        assertEquals("false", follow("https://HYBRID.example:443/x", true));
        for (String other : new String[] {"https://hybrid.example:8443/", "https://u@hybrid.example/", "https://hybrid.example.org/"}) {
            assertEquals("true android.intent.action.VIEW " + other, follow(other, true));
        }
        for (String blocked : new String[] {"http://hybrid.example/", "intent://x#Intent;end", "tel:123", "javascript:alert(1)"}) {
            assertEquals(blocked, "true", follow(blocked, true));
        }
        assertEquals("true", follow("https://example.org/frame", false));
    }

    @Test public void sitePathsAndTheServiceWorker() throws Exception {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        WebResourceResponse worker = client.shouldInterceptRequest(webView, request("https://hybrid.example/sw.js", "GET", false));
        assertEquals("text/javascript", worker.getMimeType());
        assertTrue(new String(worker.getData().readAllBytes(), StandardCharsets.UTF_8).contains("registration.unregister()"));
        // Other methods, other origins and missing site files go to the network.
        String[][] network = {{"https://hybrid.example/sw.js", "POST"}, {"https://other.example/sw.js", "GET"},
            {"https://hybrid.example/missing.js", "GET"}, {"https://hybrid.example/quran/", "GET"}, {"https://hybrid.example/about", "GET"}};
        for (String[] c : network) {
            assertNull(c[0] + c[1], client.shouldInterceptRequest(webView, request(c[0], c[1], true)));
        }
    }

    /** Records the answers given to the WebView's geolocation callback. */
    private final List<String> answers = new ArrayList<>();
    private final GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.add(origin + " " + allow + " " + retain);

    @Test public void locationPromptAskedOnceAndAnswered() {
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://hybrid.example", callback);
        assertTrue(answers.toString(), answers.isEmpty());
        assertEquals(803, shadowOf(activity).getLastRequestedPermission().requestCode);
        String[] permission = {Manifest.permission.ACCESS_COARSE_LOCATION};
        activity.onRequestPermissionsResult(803, permission, new int[] {PackageManager.PERMISSION_GRANTED});
        activity.onRequestPermissionsResult(803, permission, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(List.of("https://hybrid.example true false"), answers);
    }

    @Test public void locationRules() {
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://hybrid.example", callback);
        activity.onRequestPermissionsResult(803, new String[0], new int[0]);
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://hybrid.example", callback);
        activity.onRequestPermissionsResult(804, new String[0], new int[] {PackageManager.PERMISSION_GRANTED});
        activity.onRequestPermissionsResult(803, new String[0], new int[] {PackageManager.PERMISSION_DENIED});
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://other.example", callback);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://hybrid.example", callback);
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://hybrid.example", callback);
        assertEquals(List.of("https://hybrid.example false false", "https://hybrid.example false false",
            "https://other.example false false", "https://hybrid.example true false", "http://hybrid.example false false"), answers);
    }

    private DownloadManager.Request download(String url) {
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "AyatTest/1", "attachment; filename=\"r.pdf\"", "application/pdf", 9);
        ShadowDownloadManager manager = shadowOf(activity.getSystemService(DownloadManager.class));
        return manager.getRequestCount() == 0 ? null : manager.getRequest(manager.getRequestCount() - 1);
    }

    @Test public void pageDownloadIsQueued() {
        CookieManager.getInstance().setCookie("https://hybrid.example", "sid=42");
        DownloadManager.Request request = download("https://hybrid.example/files/r.pdf");
        assertEquals(List.of(Pair.create("User-Agent", "AyatTest/1"), Pair.create("Cookie", "sid=42")), shadowOf(request).getRequestHeaders());
        assertEquals(Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "r.pdf")),
            shadowOf(request).getDestination());
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, shadowOf(request).getNotificationVisibility());
    }

    @Test public void downloadRules() throws Exception {
        CookieManager.getInstance().setCookie("https://other.example", "sid=7");
        DownloadManager.Request other = download("https://other.example/r.pdf");
        assertEquals(List.of(Pair.create("User-Agent", "AyatTest/1")), shadowOf(other).getRequestHeaders());
        download("http://other.example/r.pdf");
        download("data:text/plain,hi");
        assertEquals(1, shadowOf(activity.getSystemService(DownloadManager.class)).getRequestCount());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // When the request cannot be queued (no Downloads folder can be made), the URL goes to another app.
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        deleteTree(downloads);
        assertTrue(downloads.createNewFile());
        download("https://other.example/s.pdf");
        assertEquals(1, shadowOf(activity.getSystemService(DownloadManager.class)).getRequestCount());
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("https://other.example/s.pdf"), view.getData());
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteTree(child);
        file.delete();
    }
}
