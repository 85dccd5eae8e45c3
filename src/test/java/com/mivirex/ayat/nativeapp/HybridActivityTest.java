/*
 * HybridActivity opens the page at the section or ayah an intent asks for,
 * and the page's messages reach it through the bridge (the WebView glue stand-in) with their effects.
 */
package com.mivirex.ayat.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import com.mivirex.ayat.audio.MediaTestHost;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Map;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric tests for HybridActivity: the route loaded from launch and later intents, back
 * handling, and messages posted by the page, including media messages sent before the controller
 * connects.
 */
@RunWith(RobolectricTestRunner.class)
public class HybridActivityTest {
    /**
     * The origin pages are loaded from. Every load is APP + "/#" + section, and it is the only
     * origin allowed to post messages.
     */
    static final String APP = "https://hybrid.example";
    /**
     * Two distinct audio URLs used as media ids, so a test can tell which message was applied.
     */
    static final String A = "https://server8.mp3quran.net/afs/001.mp3";
    static final String B = "https://server8.mp3quran.net/afs/002.mp3";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * bind here is paired with release in tearDown. Exact alarms are allowed so pageSchedule
     * messages can schedule.
     */
    @Before public void setUp() {
        MediaTestHost.bind();
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
    }

    @After public void tearDown() {
        MediaTestHost.release();
    }

    /**
     * A chapter of 0 adds no chapter or ayah extras, leaving only the section, which may be null.
     */
    private Intent intent(String section, int chapter, int ayah) {
        Intent intent = new Intent(app, HybridActivity.class).putExtra("section", section);
        return chapter == 0 ? intent : intent.putExtra("chapter", chapter).putExtra("ayah", ayah);
    }

    private HybridActivity start(String section, int chapter, int ayah) {
        return Robolectric.buildActivity(HybridActivity.class, intent(section, chapter, ayah)).setup().get();
    }

    /**
     * The script used to switch sections clicks the matching button under #sections. The ?. makes
     * it do nothing when the button is absent.
     */
    private static String click(String section) {
        return "document.querySelector('#sections [data-section=" + section + "]')?.click()";
    }

    @Test public void opensTheSectionThenAnAyah() {
        HybridActivity activity = start("dhikr", 0, 0);
        ShadowWebView web = shadowOf(activity.webView);
        // The launch section becomes the URL fragment of the first load.
        assertEquals(APP + "/#dhikr", web.getLastLoadedUrl());
        // Only after the page finishes is the section opened by clicking its button.
        web.getWebViewClient().onPageFinished(activity.webView, APP + "/#dhikr");
        assertEquals(click("dhikr"), web.getLastEvaluatedJavascript());
        // An ayah intent with no section first switches to tarteel.
        activity.onNewIntent(intent(null, 2, 255));
        assertEquals(click("tarteel"), web.getLastEvaluatedJavascript());
        // openAyah runs only from the callback of that click, so firing the callback with null
        // yields openAyah(2,255).
        web.getLastEvaluatedJavascriptCallback().onReceiveValue(null);
        assertEquals("window.__ayatHybrid?.openAyah(2,255)", web.getLastEvaluatedJavascript());
    }

    @Test public void launchRouteAndRestoredState() {
        // Each case is section, chapter, ayah and expected fragment. 114/286 is accepted, while
        // 115/1, 2/287 and 1/0 fall back to #salah, so chapter must be 1..114 and ayah 1..286,
        // each checked on its own. An unknown or null section also falls back to #salah.
        Object[][] cases = {{null, 0, 0, "#salah"}, {"tarteel", 0, 0, "#tarteel"}, {null, 114, 286, "#tarteel"},
            {null, 115, 1, "#salah"}, {null, 2, 287, "#salah"}, {null, 1, 0, "#salah"}, {"other", 0, 0, "#salah"}};
        for (Object[] c : cases) {
            HybridActivity activity = start((String) c[0], (int) c[1], (int) c[2]);
            // The message names the failing case.
            assertEquals(c[0] + " " + c[1], APP + "/" + c[3], shadowOf(activity.webView).getLastLoadedUrl());
        }
        HybridActivity ayah = start(null, 114, 6);
        // When the page finishes after a launch with a valid ayah, the last script evaluated is
        // openAyah for it.
        shadowOf(ayah.webView).getWebViewClient().onPageFinished(ayah.webView, APP + "/#tarteel");
        assertEquals("window.__ayatHybrid?.openAyah(114,6)", shadowOf(ayah.webView).getLastEvaluatedJavascript());
        // Recreated from saved state, the WebView's history comes back and nothing is loaded.
        ActivityController<HybridActivity> controller = Robolectric.buildActivity(HybridActivity.class, intent("dhikr", 0, 0)).setup();
        // A history entry is pushed so the restored WebView has something other than the intent's
        // #dhikr to come back to.
        shadowOf(controller.get().webView).pushEntryToHistory(APP + "/#quran");
        // recreate() saves and restores instance state through a new activity.
        controller.recreate();
        assertEquals(APP + "/#quran", shadowOf(controller.get().webView).getLastLoadedUrl());
    }

    @Test public void laterIntentsAndBack() {
        HybridActivity activity = start(null, 0, 0);
        ShadowWebView web = shadowOf(activity.webView);
        activity.onNewIntent(intent("tarteel", 0, 0));
        activity.onNewIntent(intent(null, 115, 1));
        // The out-of-range ayah intents are ignored, so the tarteel click is still the last
        // script.
        activity.onNewIntent(intent(null, 1, 287));
        assertEquals(click("tarteel"), web.getLastEvaluatedJavascript());
        // A section intent drops the pending ayah, so a page load opens nothing more.
        activity.onNewIntent(intent(null, 3, 7));
        // The ayah 3:7 becomes pending, then the salah intent drops it.
        activity.onNewIntent(intent("salah", 0, 0));
        web.getWebViewClient().onPageFinished(activity.webView, APP + "/");
        assertEquals(click("salah"), web.getLastEvaluatedJavascript());
        // Back goes back in the WebView while it can, and finishes the activity only when it
        // cannot.
        web.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        web.setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test public void pageMessagesThroughTheBridge() throws Exception {
        HybridActivity activity = start(null, 0, 0);
        // Records what the activity registered on this WebView: start scripts with their origins,
        // message listeners with their origins, and replies sent back.
        SupportLibReflectionUtil.Registrations page = SupportLibReflectionUtil.of(activity.webView);
        String script;
        // The asset is read whole so the registered script can be compared with it exactly.
        try (InputStream input = app.getAssets().open("hybrid-media.js")) {
            script = new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertEquals(Map.of(script, List.of(APP)), page.scripts);
        // The listener name is read rather than assumed. The map comparison below proves it is the
        // only one.
        String name = page.listenerOrigins.keySet().iterator().next();
        assertEquals(Map.of(name, List.of(APP)), page.listenerOrigins);
        assertTrue(script.contains(name + ".postMessage("));
        // A message from another origin is refused.
        assertFalse(SupportLibReflectionUtil.postMessage(activity.webView, name, "https://other.example", "{\"type\":\"downloads\"}"));
        // The reply must echo requestId 9 and give times as two-digit hours and minutes.
        post(activity, name, new JSONObject().put("type", "prayerTimes").put("requestId", 9)
            .put("lat", 21.4225).put("lng", 39.8262).put("method", 4).put("offset", 180));
        JSONObject reply = new JSONObject(page.replies.get(0));
        assertEquals(9, reply.getInt("requestId"));
        assertTrue(reply.getJSONObject("times").getString("isha").matches("\\d\\d:\\d\\d"));
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // Cancelling first means any alarm seen next was set by the schedule message.
        alarms.cancelAll();
        // An offset of -300 minutes is UTC-5, so the stored date is today at that offset. Fajr is
        // stored under the key FAJR.
        post(activity, name, schedule("04:10", -300));
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
        SharedPreferences pagePrayers = app.getSharedPreferences("page_prayers", 0);
        assertEquals("04:10", pagePrayers.getString("FAJR", null));
        assertEquals(-300, pagePrayers.getInt("offset", 0));
        assertEquals(LocalDate.now(ZoneOffset.ofHours(-5)).toString(), pagePrayers.getString("date", null));
        post(activity, name, new JSONObject().put("type", "downloads"));
        assertEquals(DownloadsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        post(activity, name, new JSONObject().put("type", "settings"));
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The media controller connects asynchronously, so await polls until it is set.
        MediaTestHost.await(() -> activity.mediaBrowser != null);
        // A load message makes its url the current item's media id.
        post(activity, name, new JSONObject().put("type", "load").put("url", A).put("title", "الفاتحة").put("chapter", 1));
        MediaTestHost.await(() -> activity.mediaBrowser.getCurrentMediaItem() != null);
        assertEquals(A, activity.mediaBrowser.getCurrentMediaItem().mediaId);
    }

    /**
     * Posts from APP and fails unless the message is accepted.
     */
    private static void post(HybridActivity activity, String name, JSONObject message) {
        assertTrue(SupportLibReflectionUtil.postMessage(activity.webView, name, APP, message.toString()));
    }

    /**
     * putOpt leaves offset out when it is null, so one helper also builds a schedule with no
     * offset.
     */
    private static JSONObject schedule(String fajr, Integer offset) throws Exception {
        JSONObject times = new JSONObject().put("fajr", fajr).put("dhuhr", "12:05").put("asr", "15:30")
            .put("maghrib", "18:20").put("isha", "19:40");
        return new JSONObject().put("type", "pageSchedule").put("times", times).putOpt("offset", offset);
    }

    @Test public void partialSchedulesAreNotStored() throws Exception {
        HybridActivity activity = start(null, 0, 0);
        SharedPreferences pagePrayers = app.getSharedPreferences("page_prayers", 0);
        // Each bad case differs in one field: an hour without two digits, hour 24, minute 60, an
        // empty time, a missing offset, or an offset beyond ±1080 minutes (18 hours). None may
        // write anything.
        Object[][] bad = {{"4:10", 0}, {"24:00", 0}, {"04:60", 0}, {"", 0}, {"04:10", null}, {"04:10", 1081}, {"04:10", -1081}};
        for (Object[] c : bad) {
            // Called directly with no reply proxy, because a schedule message needs no reply.
            activity.onWebMessage(schedule((String) c[0], (Integer) c[1]), null);
            assertTrue(c[0] + " " + c[1], pagePrayers.getAll().isEmpty());
        }
        // Both bounds are inclusive: 23:59 and 1080 are stored, and the date is taken at +18
        // hours.
        activity.onWebMessage(schedule("23:59", 1080), null);
        assertEquals("23:59", pagePrayers.getString("FAJR", null));
        assertEquals(LocalDate.now(ZoneOffset.ofHours(18)).toString(), pagePrayers.getString("date", null));
    }

    @Test public void mediaMessagesWaitForTheController() throws Exception {
        // Created but not yet idled: the controller has not connected.
        HybridActivity activity = Robolectric.buildActivity(HybridActivity.class, intent(null, 0, 0)).create().get();
        assertNull(activity.mediaBrowser);
        JSONObject load = new JSONObject().put("type", "load").put("url", A);
        JSONObject play = new JSONObject().put("type", "play").put("url", B);
        JSONObject pause = new JSONObject().put("type", "pause").put("url", B);
        // Only one message is held until connection. A pause never replaces it, so after load then
        // pause the load is kept.
        activity.onWebMessage(load, null);
        activity.onWebMessage(pause, null);
        assertEquals(load, activity.pendingMessage);
        // A play replaces the held load, and the following pause again leaves it in place.
        activity.onWebMessage(play, null);
        activity.onWebMessage(pause, null);
        assertEquals(play, activity.pendingMessage);
        // On connection the held play is applied (B current, playWhenReady set) and then cleared.
        MediaTestHost.await(() -> activity.mediaBrowser != null && activity.mediaBrowser.getCurrentMediaItem() != null);
        assertEquals(B, activity.mediaBrowser.getCurrentMediaItem().mediaId);
        assertTrue(activity.mediaBrowser.getPlayWhenReady());
        assertNull(activity.pendingMessage);
    }
}
