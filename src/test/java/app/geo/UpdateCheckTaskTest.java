/*
 * Issue 6, job 6: a fresh launch asks the update server (the HTTPS stand-in) for release.json and
 * offers a newer version; answers that are not a plain, small, valid release show nothing.
 */
package app.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.mivirex.ayat.audio.MediaTestHost;
import com.mivirex.ayat.nativeapp.HybridActivity;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.HttpsStandIn;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTaskTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Path release;

    @Before public void setUp() throws Exception {
        MediaTestHost.bind();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        release = HttpsStandIn.start().resolve("apk/release.json");
        Files.createDirectories(release.getParent());
    }

    @After public void tearDown() {
        MediaTestHost.release();
    }

    @Test public void launchOffersANewerVersion() throws Exception {
        Files.writeString(release, "{\"versionCode\": 71, \"version\": \"2.1\"}");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, HybridActivity.class);
        HybridActivity activity = Robolectric.buildActivity(HybridActivity.class, launcher).setup().get();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("ayat-release")) thread.join(10000);
        }
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(true, shadowOf(dialog).getMessage().toString().contains("2.1"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(Uri.parse("https://downloads.example/download-app/"), download.getData());
    }

    @Test public void onlyAPlainSmallNewerReleaseIsOffered() throws Exception {
        // Not a MAIN launch, so the check runs only when called here.
        HybridActivity activity = Robolectric.buildActivity(HybridActivity.class, new Intent(app, HybridActivity.class)).setup().get();
        String pad = "\"pad\": \"" + "x".repeat(32768 - 30) + "\"}";
        String[][] answers = {{"{\"versionCode\": 70, \"version\": \"1.9\"}", null}, {"{\"versionCode\": 90}", "500"},
            {"{\"versionCode\": 90}", "302 https://updates.example/apk/release.json"}, {"{\"versionCode\": \"new\"}", null},
            {"{\"version\": \"3\"}", null}, {"{\"versionCode\": 90, " + pad.replace("\"}", "x\"}"), null}};
        for (String[] answer : answers) {
            Files.writeString(release, answer[0]);
            Path status = release.resolveSibling("release.json.status");
            Files.deleteIfExists(status);
            if (answer[1] != null) Files.writeString(status, answer[1]);
            new UpdateCheckTask(activity, 0).run();
            ShadowLooper.idleMainLooper();
            assertNull(answer[0].length() + " " + answer[1], ShadowAlertDialog.getLatestAlertDialog());
        }
        // 32768 chars exactly still pass; the name defaults to the version code.
        Files.writeString(release, "{\"versionCode\": 90, " + pad);
        assertEquals(32768, Files.readString(release).length());
        new UpdateCheckTask(activity, 0).run();
        ShadowLooper.idleMainLooper();
        assertEquals(true, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("90"));
    }
}
