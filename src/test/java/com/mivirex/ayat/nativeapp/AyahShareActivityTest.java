/*
 * Sharing a verse image and saving it to a picked document.
 */
package com.mivirex.ayat.nativeapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AyahShareActivityTest {
    /**
     * The eight-byte PNG file signature, compared with the first bytes written to the picked
     * document.
     */
    static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A complete set of valid extras: verse text, reference, chapter 2 and ayah 255. File names
     * and document titles below are built from chapter and ayah.
     */
    static Intent verse() {
        return new Intent(RuntimeEnvironment.getApplication(), AyahShareActivity.class)
                .putExtra("verse_text", "اللَّهُ لَا إِلَٰهَ إِلَّا هُوَ الْحَيُّ الْقَيُّومُ")
                .putExtra("verse_reference", "البقرة ٢٥٥").putExtra("chapter", 2).putExtra("ayah", 255);
    }

    /**
     * A valid intent with one extra removed, for the missing-extra cases.
     */
    static Intent without(String key) {
        Intent intent = verse();
        intent.removeExtra(key);
        return intent;
    }

    /** Waits for the activity's worker thread, then runs what it posted to the UI thread. */
    static void await(String threadName) throws InterruptedException {
        // Joins every live thread with that name, waiting at most 20 seconds each. If no such
        // thread is running, nothing is joined. Idling the main looper afterwards runs what the
        // worker posted, such as the chooser start or a toast.
        for (Thread thread : Thread.getAllStackTraces().keySet()) if (thread.getName().equals(threadName)) thread.join(20_000);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void sharesTheRenderedPngThroughTheFileProvider() throws Exception {
        // setup() runs the activity to resumed, which starts rendering on the "ayah-png" thread.
        AyahShareActivity activity = Robolectric.buildActivity(AyahShareActivity.class, verse()).setup().get();
        await("ayah-png");

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("com.mivirex.ayat.ayah-share", uri.getAuthority());
        // The stream URI is also the chooser's ClipData item, alongside the EXTRA_STREAM extra.
        assertEquals(uri, send.getClipData().getItemAt(0).getUri());
        String name = uri.getLastPathSegment();
        // The name carries chapter and ayah plus a numeric suffix, e.g. ayah-2-255-<digits>.png.
        // The URI path "/ayah_share/" maps to the "ayah-share" folder under the cache dir.
        assertTrue(name, name.matches("ayah-2-255-\\d+\\.png"));
        assertEquals("/ayah_share/" + name, uri.getPath());
        Bitmap image = BitmapFactory.decodeFile(new File(app.getCacheDir(), "ayah-share/" + name).getPath());
        assertEquals(1080, image.getWidth());
        assertEquals(1080, image.getHeight());
        // The activity finishes once the chooser is handed off.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void missingExtrasOrAFailureFinishAtOnce() throws Exception {
        // Five invalid intents: text missing or only spaces, reference missing, chapter 0, ayah
        // missing. Each one finishes during setup without starting anything, so no worker wait is
        // needed.
        Intent[] invalid = {
            without("verse_text"), verse().putExtra("verse_text", "  "),
            without("verse_reference"), verse().putExtra("chapter", 0), without("ayah"),
        };
        for (Intent intent : invalid) {
            AyahShareActivity activity = Robolectric.buildActivity(AyahShareActivity.class, intent).setup().get();
            assertTrue(activity.isFinishing());
            assertNull(shadowOf(activity).getNextStartedActivity());
        }

        // A file where the share folder belongs: the image cannot be written.
        assertTrue(new File(app.getCacheDir(), "ayah-share").createNewFile());
        AyahShareActivity activity = Robolectric.buildActivity(AyahShareActivity.class, verse()).setup().get();
        await("ayah-png");
        assertEquals("تعذّرت مشاركة صورة الآية", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void savesThePngToThePickedDocument() throws Exception {
        // save_ayah switches to the document flow. The activity starts CREATE_DOCUMENT for a
        // result and stays open until the result comes.
        AyahShareActivity activity = Robolectric.buildActivity(AyahShareActivity.class, verse().putExtra("save_ayah", true)).setup().get();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.getAction());
        assertEquals("image/png", pick.getType());
        // The suggested document title is built from chapter and ayah, here AYAT-2-255.png.
        assertEquals("AYAT-2-255.png", pick.getStringExtra(Intent.EXTRA_TITLE));
        assertFalse(activity.isFinishing());

        Uri picked = Uri.parse("content://documents/AYAT-2-255.png");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // registerOutputStream makes the content resolver hand out this stream for the picked URI,
        // so the bytes written there can be read back.
        shadowOf(app.getContentResolver()).registerOutputStream(picked, written);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        await("ayah-save");
        // Only the signature is checked, not the whole image.
        assertArrayEquals(PNG, Arrays.copyOf(written.toByteArray(), 8));
        assertEquals("تم تنزيل صورة الآية", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aCancelledPickOrAFailedWriteEndsTheSave() throws Exception {
        AyahShareActivity cancelled = Robolectric.buildActivity(AyahShareActivity.class, verse().putExtra("save_ayah", true)).setup().get();
        Intent pick = shadowOf(cancelled).getNextStartedActivityForResult().intent;
        // A cancelled pick finishes the activity without any save thread.
        shadowOf(cancelled).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.isFinishing());

        AyahShareActivity failing = Robolectric.buildActivity(AyahShareActivity.class, verse().putExtra("save_ayah", true)).setup().get();
        Uri picked = Uri.parse("content://documents/full.png");
        // Every byte write throws, so the save fails after the document was picked.
        shadowOf(app.getContentResolver()).registerOutputStream(picked, new OutputStream() {
            @Override public void write(int b) throws IOException { throw new IOException("disk full"); }
        });
        // Answers the pending document request with the failing URI; the save then runs on
        // "ayah-save" and ends with an error toast and finish.
        shadowOf(failing).receiveResult(shadowOf(failing).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picked));
        await("ayah-save");
        assertEquals("تعذّر حفظ صورة الآية", ShadowToast.getTextOfLatestToast());
        assertTrue(failing.isFinishing());
    }
}
