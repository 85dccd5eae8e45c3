/*
 * Finishes an ayah share on behalf of AyahShareActivity. Mode 0 renders the verse text and
 * reference from the launching intent and writes a PNG to the URI carried by intent, then toasts
 * success or failure on the UI thread. Any other mode opens a share chooser for intent and
 * finishes the activity.
 */
package app.geo;

import android.content.Intent;
import android.graphics.Bitmap;

import app.playback.ToastTask;

import com.mivirex.ayat.nativeapp.AyahShareActivity;

import java.io.IOException;
import java.io.OutputStream;

public final class ShareTask implements Runnable {
	public final int mode;
	public final AyahShareActivity activity;
	public final Intent intent;
	public ShareTask(AyahShareActivity activity,Intent intent,int mode) {
		this.mode=mode;
		this.activity=activity;
		this.intent = intent;
	}
	@Override
	public final void run() {
		final Intent intent = this.intent;
		final AyahShareActivity activity = this.activity;
	switch(mode){
		
		case 0:
		boolean saved;
		Bitmap bitmap = activity.renderAyah(
				activity.getIntent().getStringExtra("verse_text"),
				activity.getIntent().getStringExtra("verse_reference"));
		try (OutputStream output = activity.getContentResolver().openOutputStream(intent.getData())) {
			// A null stream from the resolver counts as a failed save, the same as a false return
			// from compress.
			saved = output != null && bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
		} catch (IOException | RuntimeException ignored) {
			saved = false;
		} finally {
			// The bitmap is recycled whether or not encoding succeeded. It must not be used after
			// this block.
			bitmap.recycle();
		}
		final String message = saved ? "تم تنزيل صورة الآية" : "تعذّر حفظ صورة الآية";
		activity.runOnUiThread(new ToastTask(activity, message, 20));
		return;
		
		
		default:
		// Skips the chooser when the activity is already closing, so nothing is started from a
		// dead activity.
		if (!activity.isFinishing() && !activity.isDestroyed()) {
			activity.startActivity(Intent.createChooser(intent, "مشاركة الآية"));
			activity.finish();
		}}
		
	}
}
