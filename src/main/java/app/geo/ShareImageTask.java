/*
 * Builds a PNG of a verse in the app cache and hands it to the share flow. The image is rendered
 * by the activity, written to a unique temp file, and exposed through a FileProvider URI inside an
 * ACTION_SEND intent. That intent is passed to ShareTask mode 1 on the UI thread, which shows the
 * chooser. Any failure is reported with ErrorTask instead.
 */
package app.geo;

import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.core.content.FileProvider;

import app.playback.ErrorTask;

import com.mivirex.ayat.nativeapp.AyahShareActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class ShareImageTask implements Runnable {
	public final AyahShareActivity activity;
	public final int surah;
	public final int ayah;
	public final String verseText;
	public final String reference;
	public ShareImageTask(AyahShareActivity activity,int surah,int ayah,String verseText, String reference) {
		this.activity = activity;
		this.surah =surah;
		this.ayah = ayah;
		this.verseText = verseText;
		this.reference = reference;
	}
	@Override
	public final void run() {
         final int surah = this.surah;
         final int ayah = this.ayah;
		 final String verseText = this.verseText;
		 final String reference = this.reference;
		 final AyahShareActivity activity = this.activity;
		try {
			File cacheDir = new File(activity.getCacheDir(), "ayah-share");
			// mkdirs only runs when the folder is missing, and a false result from it aborts the
			// share.
			if (!cacheDir.isDirectory() && !cacheDir.mkdirs()) {
				throw new IOException("Share cache unavailable");
			}
			// The name is unique per call, for example "ayah-2-255-" plus random digits plus
			// ".png". Repeated shares of one verse therefore never overwrite each other.
			File output = File.createTempFile("ayah-" + surah + "-" + ayah + "-", ".png", cacheDir);
			Bitmap bitmap = activity.renderAyah(verseText, reference);
			try (FileOutputStream stream = new FileOutputStream(output)) {
				if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
					throw new IOException("Cannot encode image");
				}
			} finally {
				// Recycling happens even when compress fails, which frees the pixels before the
				// IOException propagates.
				bitmap.recycle();
			}
			// The authority is the package name plus ".ayah-share". It has to match a FileProvider
			// declared with that authority, or getUriForFile throws.
			Uri image = FileProvider.getUriForFile(activity,activity.getPackageName() + ".ayah-share", output);
			Intent intent = new Intent(Intent.ACTION_SEND)
					.setType("image/png")
					.putExtra(Intent.EXTRA_STREAM, image)
					.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			// Putting the URI in ClipData as well as EXTRA_STREAM lets the read-permission flag
			// reach the app chosen in the chooser.
			intent.setClipData(ClipData.newUri(activity.getContentResolver(), "آية من القرآن", image));
			activity.runOnUiThread(new ShareTask(activity, intent, 1));
		} catch (IOException | RuntimeException ignored) {
			activity.runOnUiThread(new ErrorTask(10, activity));
		}
	}
}
