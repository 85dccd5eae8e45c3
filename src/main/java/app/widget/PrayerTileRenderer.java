/*
 * Holds the bitmap, canvas and paint of one prayer tile, which ReferenceWidgetProvider.buildPrayerTile
 * draws into: a gradient per prayer faded by the opacity percentage, a faint symbol and centred
 * text lines. drawText and formatTime work as CardRenderer's do.
 */
package app.widget;

import adhan.PrayerTime;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;

import java.time.format.DateTimeFormatter;
import java.util.Locale;

public final class PrayerTileRenderer {
    /**
     * Two gradient colours per prayer, indexed by Prayer ordinal: dawn blue, midday teal,
     * afternoon amber, sunset red and night indigo.
     */
    public static final int[][] gradients = {
        {0xff1d3a6e, 0xff8a5a8c},
        {0xff0f6b5c, 0xff3b9a6e},
        {0xffa3661c, 0xff6e4a1a},
        {0xffb0452f, 0xff5a2a5e},
        {0xff1b1f4a, 0xff0b0d1f},
    };
    public static final Typeface messageTypeface = Typeface.create("sans-serif-medium", Typeface.NORMAL);
    public static final Typeface labelTypeface = Typeface.create("sans-serif", Typeface.BOLD);

    public final int width;
    public final int height;
    public final int opacity;
    public final boolean arabicDigits;
    public final Bitmap bitmap;
    public final Canvas canvas;
    public final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    public final Typeface symbolTypeface = Typeface.DEFAULT;

    public PrayerTileRenderer(Context context, int width, int height, int opacity, boolean arabicDigits) {
        this.width = width;
        this.height = height;
        this.opacity = opacity;
        this.arabicDigits = arabicDigits;
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
    }

    /** Keeps the RGB bits of color and sets its alpha from a 0–100 percentage, as CardRenderer does. */
    public static int applyOpacity(int color, int opacity) {
        return (color & 0xffffff) | (Math.round(opacity * 2.55f) << 24);
    }

    /** The prayer's time as HH:mm, in Arabic-Indic digits when arabicDigits is set. */
    public String formatTime(PrayerTime time) {
        String value = time.time().format(DateTimeFormatter.ofPattern("HH:mm", Locale.ROOT));
        StringBuilder out = new StringBuilder();
        for (char letter : value.toCharArray()) {
            int digit = Character.digit(letter, 10);
            out.append(digit < 0 ? letter : (char) (digit + (arabicDigits ? 0x660 : 0x30)));
        }
        return out.toString();
    }

    // Draws single-line text centered on a point, shrunk to fit the given width.
    public void drawText(String value, float centerX, float centerY, float width, float textSize, int color, Typeface typeface) {
        paint.setColor(color);
        paint.setTypeface(typeface);
        paint.setTextSize(textSize);
        float measured = Layout.getDesiredWidth(value, paint);
        float maxWidth = width - 3f;
        if (measured > maxWidth) {
            paint.setTextSize(textSize * (Math.max(1f, maxWidth) / measured));
        }
        StaticLayout layout = StaticLayout.Builder
            .obtain(value, 0, value.length(), paint, Math.max(1, (int) width))
            .setAlignment(Layout.Alignment.ALIGN_CENTER)
            .setIncludePad(false)
            .setTextDirection(TextDirectionHeuristics.FIRSTSTRONG_RTL)
            .setMaxLines(1)
            .build();
        canvas.save();
        canvas.translate(centerX - width / 2f, centerY - layout.getHeight() / 2f);
        layout.draw(canvas);
        canvas.restore();
    }
}
