/*
 * Starts the app under Robolectric, its host: the host's part of binding the media session service,
 * then HybridActivity launched from the launcher intent; prints the URL that the page loaded.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.mivirex.ayat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.mivirex.ayat.audio.MediaTestHost;
import com.mivirex.ayat.nativeapp.HybridActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test public void start() {
        Application app = RuntimeEnvironment.getApplication();
        MediaTestHost.bind();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        HybridActivity activity = Robolectric.buildActivity(HybridActivity.class, launch).setup().get();
        System.out.println(shadowOf(activity.webView).getLastLoadedUrl());
    }
}
