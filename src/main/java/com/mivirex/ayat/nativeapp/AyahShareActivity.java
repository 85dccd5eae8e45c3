/*
 * Draws a verse onto a 1080×1080 bitmap: a diagonal cream gradient, a double gold frame, a fixed
 * heading near the top, the reference near the bottom and the verse text shrunk to fit in between.
 * onCreate checks the intent extras and finishes at once if any is missing or invalid. With
 * save_ayah set, it asks the system for a new PNG document and passes the picked Uri to ShareTask
 * on a background thread. Otherwise it starts ShareImageTask on a background thread with the verse
 * data.
 */
package com.mivirex.ayat.nativeapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Bundle;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;

import app.geo.ShareImageTask;
import app.geo.ShareTask;

/** Renders an ayah as a PNG image and either shares it or saves it to a document the user picks. */
public final class AyahShareActivity extends Activity {
    public static final int NONE = 0;

    /** Draws the layout 100px from the left edge, vertically centred on centerY. */
    public static void drawCentered(Canvas canvas, StaticLayout layout, float centerY) {
        // The save/restore pair keeps this translation from shifting anything drawn on the canvas
        // later.
        canvas.save();
        // The top edge is centerY minus half the height, so a 300px layout centred at 520 starts
        // at y=370. With the 880px width from buildLayout the text spans x=100..980, inside the
        // inner frame at 70..1010.
        canvas.translate(100f, centerY - layout.getHeight() / 2f);
        layout.draw(canvas);
        canvas.restore();
    }

    public static StaticLayout buildLayout(String text, TextPaint paint, int size) {
        // This changes the caller's paint, so the size stays on the shared TextPaint until the
        // next call. The layout is centred, right-to-left, without extra font padding, and uses a
        // 1.24 line-spacing multiplier.
        paint.setTextSize(size);
        return StaticLayout.Builder.obtain(text, 0, text.length(), paint, 880).setAlignment(Layout.Alignment.ALIGN_CENTER).setIncludePad(false).setTextDirection(TextDirectionHeuristics.RTL).setLineSpacing(0f, 1.24f).build();
    }

    public final Bitmap renderAyah(String text, String reference) {
        Bitmap bitmap = Bitmap.createBitmap(1080, 1080, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new LinearGradient(0f, 0f, 1080f, 1080f, 0xFFFDF9F0, 0xFFEADFC6, Shader.TileMode.CLAMP));
        canvas.drawRect(0f, 0f, 1080f, 1080f, paint);
        // The shader must be cleared, or the frame strokes would be painted with the background
        // gradient.
        paint.setShader(null);
        paint.setColor(0xFFC8A45C);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(8f);
        canvas.drawRect(46f, 46f, 1034f, 1034f, paint);
        paint.setStrokeWidth(3f);
        canvas.drawRect(70f, 70f, 1010f, 1010f, paint);
        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTypeface(getResources().getFont(2131099650));
        textPaint.setColor(0xFF8A6A22);
        // The heading and reference share one paint and colour; each buildLayout call resets the
        // size to 30 before measuring.
        drawCentered(canvas, buildLayout("ختمة القرآن", textPaint, 30), 152f);
        drawCentered(canvas, buildLayout(reference, textPaint, 30), 930f);
        textPaint.setColor(0xFF0C4A38);
        // The verse starts at 62 and drops by 2 while it is taller than 600px, stopping at 14 even
        // if it still overflows. A 600px block centred at 520 spans 220..820, clear of the heading
        // at 152 and the reference at 930.
        int size = 62;
        StaticLayout verse = buildLayout(text, textPaint, size);
        // Shrink the verse text until it fits inside the frame.
        while (verse.getHeight() > 600 && size > 14) { size -= 2; verse = buildLayout(text, textPaint, size); }
        drawCentered(canvas, verse, 520f);
        return bitmap;
    }

    @Override public final void onCreate(Bundle state) {
        super.onCreate(state);
        String text = getIntent().getStringExtra("verse_text");
        String reference = getIntent().getStringExtra("verse_reference");
        int chapter = getIntent().getIntExtra("chapter", 0);
        int ayah = getIntent().getIntExtra("ayah", 0);
        if (text == null || text.trim().isEmpty() || reference == null || chapter < 1 || ayah < 1) { finish(); return; }
        if (getIntent().getBooleanExtra("save_ayah", false)) {
            // The picker is launched only when there is no saved state, so a recreated activity
            // does not open it twice. It returns without finishing and waits for onActivityResult.
            // Chapter 2, ayah 255 gives the title AYAT-2-255.png.
            if (state == null) startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/png").putExtra(Intent.EXTRA_TITLE, "AYAT-" + chapter + "-" + ayah + ".png"), 10);
            return;
        }
        new Thread(new ShareImageTask(this, chapter, ayah, text, reference), "ayah-png").start();
    }
    @Override public final void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Request code 10 matches the picker launch in onCreate. A cancelled pick, another request
        // code or a missing Uri finishes the activity.
        if (request == 10 && result == Activity.RESULT_OK && data != null && data.getData() != null) new Thread(new ShareTask(this, data, 0), "ayah-save").start(); else finish();
    }
}
