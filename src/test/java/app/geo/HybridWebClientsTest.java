/*
 * Through the clients HybridActivity gives its WebView: navigation
 * stays on the app origin, the page's location prompt, downloads started from the page; and the
 * update check a fresh launch makes (against the HTTPS stand-in).
 */
package app.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mivirex.ayat.audio.MediaTestHost;
import com.mivirex.ayat.nativeapp.HybridActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowDownloadManager.ShadowRequest;
import org.robolectric.shadows.ShadowLooper;

import standin.HttpsStandIn;

@RunWith(RobolectricTestRunner.class)
public class HybridWebClientsTest {
    /**
     * Built anew before each test, without a launcher intent.
     */
    private HybridActivity activity;
    private WebView webView;

    /**
     * MediaTestHost.bind() comes before the activity is built and is paired with release() in
     * tearDown; setup() takes the activity through create, start and resume so its WebView clients
     * are in place.
     */
    @Before public void setUp() {
        MediaTestHost.bind();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity = Robolectric.buildActivity(HybridActivity.class).setup().get();
        webView = activity.webView;
    }

    @After public void tearDown() {
        MediaTestHost.release();
    }

    /**
     * A minimal request carrying a user gesture, no headers and no redirect; only the URL, the
     * method and the main-frame flag vary between calls.
     */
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
        // true means the WebView does not load the URL itself.
        boolean blocked = shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request(url, "GET", mainFrame));
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Yields for example "false" for a page kept in the WebView, or "true", the action and the
        // data of an activity started to open the link elsewhere.
        return blocked + (started == null ? "" : " " + started.getAction() + " " + started.getData());
    }

    @Test public void appPagesStayOthersLeave() {
        assertEquals("false", follow("https://hybrid.example/#dhikr", true));
        assertEquals("true android.intent.action.VIEW https://example.org/a", follow("https://example.org/a", true));
        assertEquals("true android.intent.action.VIEW mailto:a@example.org", follow("mailto:a@example.org", true));
    }

    @Test public void originAndSchemeRules() {
        // Host case and the default port 443 do not change the origin, so this page stays in the
        // WebView.
        assertEquals("false", follow("https://HYBRID.example:443/x", true));
        // A different port, user info in the authority, or a longer host name each make a foreign
        // origin, which is handed to another app.
        for (String other : new String[] {"https://hybrid.example:8443/", "https://u@hybrid.example/", "https://hybrid.example.org/"}) {
            assertEquals("true android.intent.action.VIEW " + other, follow(other, true));
        }
        // These schemes are refused outright: the WebView does not load them and no activity is
        // started.
        for (String blocked : new String[] {"http://hybrid.example/", "intent://x#Intent;end", "tel:123", "javascript:alert(1)"}) {
            // The URL serves as the assertion message, so a failure names the case that broke.
            assertEquals(blocked, "true", follow(blocked, true));
        }
        // A sub-frame going to a foreign origin is blocked without any app being opened.
        assertEquals("true", follow("https://example.org/frame", false));
    }

    @Test public void serviceWorkerIsAnsweredForAppGetsOnly() throws Exception {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // For a GET of the app's sw.js the client answers with its own script, one that
        // unregisters the worker.
        WebResourceResponse worker = client.shouldInterceptRequest(webView, request("https://hybrid.example/sw.js", "GET", false));
        assertEquals("text/javascript", worker.getMimeType());
        assertTrue(new String(worker.getData().readAllBytes(), StandardCharsets.UTF_8).contains("registration.unregister()"));
        // A null answer lets the WebView fetch the request as usual; a POST or another origin gets
        // no replacement.
        assertNull(client.shouldInterceptRequest(webView, request("https://hybrid.example/sw.js", "POST", false)));
        assertNull(client.shouldInterceptRequest(webView, request("https://other.example/sw.js", "GET", false)));
    }

    /**
     * Each answer given to the geolocation callback, recorded as origin, allow and retain.
     */
    private final List<String> answers = new ArrayList<>();

    private void prompt(String origin) {
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt(origin,
            (answered, allow, retain) -> answers.add(answered + " " + allow + " " + retain));
    }

    @Test public void locationPromptAskedOnceAndAnswered() {
        prompt("https://hybrid.example");
        // Without the location permission nothing is answered yet; instead the permission is
        // requested under code 803.
        assertEquals(List.of(), answers);
        assertEquals(803, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(803, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, new int[] {0});
        // A second result with the same code adds nothing, so the pending prompt is answered only
        // once; 0 is PERMISSION_GRANTED, and retain stays false.
        activity.onRequestPermissionsResult(803, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, new int[] {0});
        assertEquals(List.of("https://hybrid.example true false"), answers);
    }

    @Test public void locationRules() {
        String[] none = {};
        prompt("https://hybrid.example");
        activity.onRequestPermissionsResult(803, none, new int[0]);
        prompt("https://hybrid.example");
        activity.onRequestPermissionsResult(804, none, new int[] {0});
        activity.onRequestPermissionsResult(803, none, new int[] {PackageManager.PERMISSION_DENIED});
        prompt("https://other.example");
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        prompt("https://hybrid.example");
        prompt("http://hybrid.example");
        // Traced in order: empty grant results deny; a result under code 804 is ignored and the
        // later denial under 803 answers the second prompt; another origin is refused at once;
        // once the permission is held, the https app origin is allowed without asking; the same
        // host over http is refused.
        assertEquals(List.of("https://hybrid.example false false", "https://hybrid.example false false",
            "https://other.example false false", "https://hybrid.example true false", "http://hybrid.example false false"), answers);
    }

    private ShadowDownloadManager downloads() {
        return shadowOf(activity.getSystemService(DownloadManager.class));
    }

    /** Starts a download from the page; returns the number of queued requests. */
    private int download(String url) {
        // The arguments are the URL, the user agent, the Content-Disposition header, the MIME type
        // and a content length of 9.
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "AyatTest/1", "attachment; filename=\"r.pdf\"", "application/pdf", 9);
        // The count covers every request queued so far in this test, so a repeated result of 1
        // means the later call queued nothing.
        return downloads().getRequestCount();
    }

    @Test public void pageDownloadIsQueued() {
        CookieManager.getInstance().setCookie("https://hybrid.example", "sid=42");
        assertEquals(1, download("https://hybrid.example/files/r.pdf"));
        ShadowRequest request = shadowOf(downloads().getRequest(0));
        // The user agent comes from the listener and the cookie from CookieManager for the app
        // origin, in that order.
        assertEquals(List.of(Pair.create("User-Agent", "AyatTest/1"), Pair.create("Cookie", "sid=42")), request.getRequestHeaders());
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The file name is taken from the Content-Disposition header and placed in the public
        // Downloads folder.
        assertEquals(Uri.fromFile(new File(folder, "r.pdf")), request.getDestination());
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, request.getNotificationVisibility());
    }

    @Test public void downloadRules() throws Exception {
        CookieManager.getInstance().setCookie("https://other.example", "sid=7");
        assertEquals(1, download("https://other.example/r.pdf"));
        // A cookie is stored for this origin too, yet only the user agent is sent, so cookies are
        // attached only for the app origin.
        assertEquals(List.of(Pair.create("User-Agent", "AyatTest/1")), shadowOf(downloads().getRequest(0)).getRequestHeaders());
        assertEquals(1, download("http://other.example/r.pdf"));
        assertEquals(1, download("data:text/plain,hi"));
        // The http and data URLs queued nothing and were not handed to another app either.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // When no Downloads folder can be made the request cannot be queued: another app gets the URL.
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The Downloads folder is swapped for a plain file of the same name so it cannot be used
        // as a directory; the assertTrue makes sure that setup took effect.
        assertTrue(folder.delete() && folder.createNewFile());
        assertEquals(1, download("https://other.example/s.pdf"));
        assertEquals(Uri.parse("https://other.example/s.pdf"), shadowOf(activity).getNextStartedActivity().getData());
    }

    /**
     * The test relies on the update check reading apk/release.json under the directory
     * HttpsStandIn.start() returns; the parent folders are created so the file can be written.
     */
    private static Path release() throws Exception {
        Path release = HttpsStandIn.start().resolve("apk/release.json");
        Files.createDirectories(release.getParent());
        return release;
    }

    @Test public void launchOffersANewerVersion() throws Exception {
        Files.writeString(release(), "{\"versionCode\": 71, \"version\": \"2.1\"}");
        // Only this launcher intent makes the activity run the update check; the activity from
        // setUp was built without it.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(activity, HybridActivity.class);
        HybridActivity launched = Robolectric.buildActivity(HybridActivity.class, launcher).setup().get();
        // The check runs on a thread named ayat-release; it is joined for up to ten seconds, and a
        // thread that has already finished is simply not in the list.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("ayat-release")) thread.join(10000);
        }
        // Idling the main looper runs the work the check posted there, which shows the dialog.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("2.1"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent download = shadowOf(launched).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " https://downloads.example/download-app/", download.getAction() + " " + download.getData());
    }

    @Test public void onlyAPlainSmallNewerReleaseIsOffered() throws Exception {
        Path release = release();
        // The final body is 20 characters of prefix, 8 of the key and opening quote, 32,738 x
        // characters and 2 closing characters, 32,768 in all; the last rejected case adds one more
        // x to reach 32,769.
        String pad = "\"pad\": \"" + "x".repeat(32768 - 30) + "\"}";
        // Rejected in turn: a lower versionCode, status 500, a 302 redirect, cut-off JSON, a
        // versionCode that is not a number, and a body one character over the limit.
        String[][] answers = {{"{\"versionCode\": 70, \"version\": \"1.9\"}", null}, {"{\"versionCode\": 90}", "500"},
            {"{\"versionCode\": 90}", "302 https://updates.example/apk/release.json"}, {"{\"versionCode\": 90", null},
            {"{\"versionCode\": \"new\"}", null}, {"{\"versionCode\": 90, " + pad.replace("\"}", "x\"}"), null}};
        for (String[] answer : answers) {
            Files.writeString(release, answer[0]);
            Path status = release.resolveSibling("release.json.status");
            Files.deleteIfExists(status);
            // When a status is given it is written beside release.json; the test relies on it to
            // set the reply for that case, and deleting the file beforehand keeps one case from
            // leaking into the next.
            if (answer[1] != null) Files.writeString(status, answer[1]);
            // The task is run directly on the test thread, so no background thread has to be
            // awaited.
            new UpdateCheckTask(activity, 0).run();
            ShadowLooper.idleMainLooper();
            // The body length and the status serve as the assertion message, to say which case
            // showed a dialog.
            assertNull(answer[0].length() + " " + answer[1], ShadowAlertDialog.getLatestAlertDialog());
        }
        // 32768 chars exactly still pass; the name defaults to the version code.
        Files.writeString(release, "{\"versionCode\": 90, " + pad);
        assertEquals(32768, Files.readString(release).length());
        new UpdateCheckTask(activity, 0).run();
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("90"));
    }
}
