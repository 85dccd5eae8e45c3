/*
 * Draws one of four card layouts into an ARGB bitmap that each renderer owns. The constructor
 * clamps the size, picks a colour palette from the theme id and loads the shared bold typeface
 * once. drawCard fills a rounded background whose alpha follows the opacity percentage, then
 * switches on layoutType to place text, icons, a photo or a progress bar at positions given as
 * fractions of the bitmap size. Every element goes through drawText, buildLayout, drawLayout or
 * drawIcon, and all of them share one TextPaint and one Canvas. drawCard returns the same bitmap
 * object held in the field.
 */
package app.widget;

import adhan.DailySchedule;
import adhan.Prayer;
import adhan.PrayerTime;
import app.quran.VerseInfo;

import com.mivirex.ayat.R;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.chrono.HijrahDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.util.Locale;

import org.json.JSONObject;

public final class CardRenderer {
    /**
     * Passed to the Gregorian date formatter in layout 0, so month names come out in Arabic before
     * the digits are converted.
     */
    public static final Locale arabicLocale = new Locale("ar");
    /**
     * Seven entries indexed by ISO day-of-week minus one, so Monday reads index 0 and Sunday reads
     * index 6; the order must stay aligned with that mapping.
     */
    public static final String[] weekdayNames = {
        "\u0627\u0644\u0627\u0650\u062b\u0652\u0646\u064e\u064a\u0652\u0646",
        "\u0627\u0644\u062b\u064f\u0651\u0644\u064e\u0627\u062b\u064e\u0627\u0621",
        "\u0627\u0644\u0623\u064e\u0631\u0652\u0628\u0650\u0639\u064e\u0627\u0621",
        "\u0627\u0644\u062e\u064e\u0645\u0650\u064a\u0633",
        "\u0627\u0644\u062c\u064f\u0645\u064f\u0639\u064e\u0629",
        "\u0627\u0644\u0633\u064e\u0651\u0628\u0652\u062a",
        "\u0627\u0644\u0623\u064e\u062d\u064e\u062f",
    };
    /**
     * Twelve entries indexed by the Hijrah MONTH_OF_YEAR minus one, so month 1 reads index 0.
     */
    public static final String[] hijriMonthNames = {
        "\u0645\u062d\u0631\u0645", "\u0635\u0641\u0631",
        "\u0631\u0628\u064a\u0639 \u0627\u0644\u0623\u0648\u0644",
        "\u0631\u0628\u064a\u0639 \u0627\u0644\u0622\u062e\u0631",
        "\u062c\u0645\u0627\u062f\u0649 \u0627\u0644\u0623\u0648\u0644\u0649",
        "\u062c\u0645\u0627\u062f\u0649 \u0627\u0644\u0622\u062e\u0631\u0629",
        "\u0631\u062c\u0628", "\u0634\u0639\u0628\u0627\u0646",
        "\u0631\u0645\u0636\u0627\u0646", "\u0634\u0648\u0627\u0644",
        "\u0630\u0648 \u0627\u0644\u0642\u0639\u062f\u0629",
        "\u0630\u0648 \u0627\u0644\u062d\u062c\u0629",
    };
    /**
     * Static, so every renderer shares it; keyed by readerId. LruCache counts entries by default,
     * so at most four decoded photos are kept and the least recently used one is dropped.
     */
    public static final LruCache<Integer, Bitmap> reciterPhotos = new LruCache<>(4);
    public static final Typeface mediumTypeface = Typeface.create("sans-serif-medium", Typeface.NORMAL);
    public static final Typeface regularTypeface = Typeface.create("sans-serif", Typeface.NORMAL);
    /**
     * Not final because the first constructor call fills it from assets; later instances reuse
     * that typeface.
     */
    public static Typeface boldTypeface;

    public final Context context;
    public final Bitmap bitmap;
    public final Canvas canvas;
    public final int width;
    public final int height;
    public final int themeId;
    public final boolean darkTheme;
    public final boolean arabicDigits;
    public final int opacityPercent;
    public final int textColor;
    public final int subtextColor;
    public final int accentColor;
    /**
     * Shared by every draw helper; each helper sets the colour, typeface, size or style it needs
     * before drawing, so the order of calls does not leak settings between elements.
     */
    public final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);

    public CardRenderer(
        Context context,
        int width,
        int height,
        int opacityPercent,
        boolean arabicDigits,
        int themeId
    ) {
        this.context = context;
        this.opacityPercent = opacityPercent;
        this.arabicDigits = arabicDigits;
        // Only theme id 1 sets darkTheme. Every other id uses the alternate palette below, and
        // drawCard checks themeId == 2 only to choose the panel colour.
        darkTheme = themeId == 1;
        this.themeId = themeId;
        // The requested size is clamped to at least 100 × 66, and every layout position below is a
        // fraction of the clamped size.
        this.width = Math.max(100, width);
        this.height = Math.max(66, height);
        textColor = darkTheme ? 0xff102f26 : 0xfffffcf0;
        subtextColor = darkTheme ? 0xff385648 : 0xffc0d0be;
        accentColor = darkTheme ? 0xff715516 : 0xffdfc481;
        // The bitmap is created once here, and drawCard paints into it without clearing it first.
        bitmap = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        if (boldTypeface == null) {
            boldTypeface = Typeface.createFromAsset(context.getAssets(), "Amiri-Bold.ttf");
        }
    }

    public String formatDuration(long milliseconds) {
        // Integer division drops partial seconds, and minutes are not wrapped into hours:
        // 3,725,000 ms gives 3725 s, which formats as "62:05".
        long totalSeconds = milliseconds / 1000L;
        String value = String.format(
            Locale.ROOT,
            "%02d:%02d",
            totalSeconds / 60L,
            totalSeconds % 60L
        );
        return toLocalDigits(value);
    }

    public String toLocalDigits(String value) {
        StringBuilder out = new StringBuilder();
        for (char letter : value.toCharArray()) {
            // Character.digit accepts any Unicode decimal digit and returns -1 for other
            // characters, which are copied unchanged. Digits are rebuilt from 0x660 (Arabic-Indic)
            // or 0x30 (ASCII), so "12:05" maps digit by digit and existing Arabic-Indic digits go
            // back to ASCII when arabicDigits is false.
            int digit = Character.digit(letter, 10);
            out.append(digit < 0 ? letter : (char) (digit + (arabicDigits ? 0x660 : 0x30)));
        }
        return out.toString();
    }

    /**
     * schedule is read only by layouts 0 and 1, locationName and shuruq only by layout 1,
     * listening only by layout 2 and verse only by layout 3. Any other layoutType draws just the
     * background.
     */
    public Bitmap drawCard(
        int layoutType,
        DailySchedule schedule,
        String locationName,
        String shuruq,
        JSONObject listening,
        VerseInfo verse
    ) {
        // Base fill: cream for the ayah card and for theme 1, otherwise a
        // panel color picked by theme and layout; alpha follows the opacity.
        final int baseColor;
        if ((layoutType != 3) && !darkTheme) {
            if (themeId == 2) baseColor = 0xff202a27;
            else baseColor = (layoutType == 2) ? 0xff16382e : 0xff102f26;
        } else {
            baseColor = 0xfff7f4ea;
        }
        float canvasWidth = width;
        float canvasHeight = height;
        // The corner radius is capped at 34 px and otherwise set to 20% of the height: at the
        // minimum height of 66 it is 13.2.
        float radius = Math.min(34f, canvasHeight * 0.2f);
        // Maps a 0–100 percentage onto the 0–255 alpha range: 100 gives 255 and 45 gives
        // round(114.75) = 115.
        int fillAlpha = Math.round(opacityPercent * 2.55f);
        // Keeps the RGB bits of baseColor and replaces its alpha byte with fillAlpha.
        paint.setColor((baseColor & 0xffffff) | (fillAlpha << 24));
        canvas.drawRoundRect(
            0f,
            0f,
            canvasWidth,
            canvasHeight,
            radius,
            radius,
            paint
        );
        switch (layoutType) {
            case 0:
                // With no schedule the card still shows today's date and shows only a prompt in
                // place of the next prayer.
                LocalDate date = (schedule == null) ? LocalDate.now() : schedule.date();
                // fontSize is the smaller of the height and a third of the width, so on a wide
                // card the height limits the text and on a narrow one the width does.
                float fontSize = Math.min(canvasHeight, canvasWidth / 3f);
                int weekdayIndex = date.getDayOfWeek().getValue() - 1;
                drawText(
                    weekdayNames[weekdayIndex],
                    canvasWidth * 0.2f,
                    canvasHeight * 0.49f,
                    canvasWidth * 0.33f,
                    fontSize * 0.33f,
                    textColor,
                    boldTypeface
                );
                // This dash stays on the card when the Hijrah conversion below throws.
                String hijriDate = "\u2014";
                try {
                    // HijrahDate.from throws DateTimeException for dates outside the supported
                    // Hijrah range; the exception is swallowed so the rest of the card still
                    // draws.
                    HijrahDate hijrahDate = HijrahDate.from(date);
                    hijriDate = toLocalDigits(
                        hijrahDate.get(ChronoField.DAY_OF_MONTH) + " " +
                        hijriMonthNames[hijrahDate.get(ChronoField.MONTH_OF_YEAR) - 1] + " " +
                        hijrahDate.get(ChronoField.YEAR)
                    );
                } catch (DateTimeException ignored) {}
                drawText(
                    hijriDate,
                    canvasWidth * 0.52f,
                    canvasHeight * 0.34f,
                    canvasWidth * 0.34f,
                    fontSize * 0.15f,
                    textColor,
                    mediumTypeface
                );
                // The Gregorian date is formatted with ASCII digits under Locale "ar" and only
                // afterwards passed through toLocalDigits.
                String gregorian = toLocalDigits(
                    date.format(DateTimeFormatter.ofPattern("d MMMM uuuu", arabicLocale))
                );
                drawText(
                    gregorian,
                    canvasWidth * 0.52f,
                    canvasHeight * 0.62f,
                    canvasWidth * 0.36f,
                    fontSize * 0.16f,
                    textColor,
                    regularTypeface
                );
                if (schedule == null) {
                    drawText(
                        "\u062d\u062f\u062f \u0627\u0644\u0645\u0648\u0642\u0639",
                        canvasWidth * 0.83f,
                        canvasHeight * 0.52f,
                        canvasWidth * 0.3f,
                        fontSize * 0.2f,
                        accentColor,
                        mediumTypeface
                    );
                } else {
                    drawText(
                        "\u0627\u0644\u0635\u0644\u0627\u0629 \u0627\u0644\u0642\u0627\u062f\u0645\u0629",
                        canvasWidth * 0.83f,
                        canvasHeight * 0.24f,
                        canvasWidth * 0.3f,
                        fontSize * 0.145f,
                        accentColor,
                        regularTypeface
                    );
                    // getNext is called once for the label and again for the time; both calls are
                    // expected to return the same entry.
                    drawText(
                        schedule.next().prayer().label,
                        canvasWidth * 0.83f,
                        canvasHeight * 0.48f,
                        canvasWidth * 0.29f,
                        fontSize * 0.24f,
                        textColor,
                        mediumTypeface
                    );
                    drawText(
                        toLocalDigits(schedule.next().time().format(DateTimeFormatter.ofPattern("HH:mm", Locale.ROOT))),
                        canvasWidth * 0.83f,
                        canvasHeight * 0.67f,
                        canvasWidth * 0.29f,
                        fontSize * 0.15f,
                        accentColor,
                        regularTypeface
                    );
                }
                break;
            case 1:
                // This row layout uses width / 3.9 as its base size, so its text is smaller than
                // layout 0's on the same card.
                fontSize = Math.min(canvasHeight, canvasWidth / 3.9f);
                drawText(
                    "\u0645\u0648\u0627\u0642\u064a\u062a \u0627\u0644\u0635\u0644\u0627\u0629",
                    canvasWidth * 0.17f,
                    canvasHeight * 0.17f,
                    canvasWidth * 0.3f,
                    fontSize * 0.15f,
                    accentColor,
                    regularTypeface
                );
                if (!locationName.isEmpty()) {
                    drawText(
                        locationName,
                        canvasWidth * 0.85f,
                        canvasHeight * 0.17f,
                        canvasWidth * 0.26f,
                        fontSize * 0.15f,
                        subtextColor,
                        regularTypeface
                    );
                }
                if (schedule == null) {
                    drawText(
                        "\u062d\u062f\u062f \u0627\u0644\u0645\u062f\u064a\u0646\u0629 \u0644\u062d\u0633\u0627\u0628 \u0627\u0644\u0645\u0648\u0627\u0642\u064a\u062a",
                        canvasWidth * 0.5f,
                        canvasHeight * 0.57f,
                        canvasWidth * 0.9f,
                        fontSize * 0.21f,
                        textColor,
                        mediumTypeface
                    );
                    break;
                }
                // A non-empty shuruq adds a sixth column, and every column gets an equal share:
                // width 600 gives 100 px columns with shuruq and 120 px columns without it.
                int displayedColumns = shuruq.isEmpty() ? 5 : 6;
                float columnWidth = canvasWidth / displayedColumns;
                for (PrayerTime entry : schedule.prayers()) {
                    Prayer prayer = entry.prayer();
                    int prayerIndex = prayer.ordinal();
                    // With shuruq, every prayer after index 0 moves one column along to leave
                    // column 1 free. For width 600 with six columns, index 0 centres at 550 and
                    // index 1 becomes column 2, centred at 350.
                    int displayIndex = shuruq.isEmpty() ? prayerIndex : ((prayerIndex > 0) ? 1 : 0) + prayerIndex;
                    // Right-to-left display.
                    float centerX = canvasWidth - (displayIndex + 0.5f) * columnWidth;
                    // The current prayer gets a filled highlight box behind its column, but only
                    // when hasNextDay() is false.
                    if (!schedule.hasNextDay() && schedule.current().prayer() == prayer) {
                        paint.setColor(darkTheme ? 0xffe4e9db : 0xff305246);
                        canvas.drawRoundRect(
                            centerX - columnWidth * 0.44f,
                            canvasHeight * 0.30f,
                            centerX + columnWidth * 0.44f,
                            canvasHeight * 0.94f,
                            fontSize * 0.13f,
                            fontSize * 0.13f,
                            paint
                        );
                    }
                    // The icon is drawn before the label and time; drawIcon switches the paint to
                    // stroke style and switches it back to fill before returning.
                    drawIcon(centerX, canvasHeight * 0.45f, fontSize * 0.065f, prayerIndex);
                    drawText(
                        prayer.label,
                        centerX,
                        canvasHeight * 0.65f,
                        columnWidth * 0.88f,
                        fontSize * 0.16f,
                        textColor,
                        mediumTypeface
                    );
                    drawText(
                        toLocalDigits(entry.time().format(DateTimeFormatter.ofPattern("HH:mm", Locale.ROOT))),
                        centerX,
                        canvasHeight * 0.83f,
                        columnWidth * 0.84f,
                        fontSize * 0.16f,
                        accentColor,
                        regularTypeface
                    );
                }
                // Fills the column left free above: with width 600 and 100 px columns, the centre
                // is at 600 − 150 = 450. It always uses icon index 0.
                if (!shuruq.isEmpty()) {
                    float centerX = canvasWidth - 1.5f * columnWidth;
                    drawIcon(centerX, canvasHeight * 0.45f, fontSize * 0.065f, 0);
                    drawText(
                        "\u0627\u0644\u0634\u0631\u0648\u0642",
                        centerX,
                        canvasHeight * 0.65f,
                        columnWidth * 0.85f,
                        fontSize * 0.16f,
                        textColor,
                        mediumTypeface
                    );
                    drawText(
                        toLocalDigits(shuruq),
                        centerX,
                        canvasHeight * 0.83f,
                        columnWidth * 0.84f,
                        fontSize * 0.16f,
                        accentColor,
                        regularTypeface
                    );
                }
                break;
            case 2:
                fontSize = Math.min(canvasHeight, canvasWidth / 2.8f);
                // optString returns an empty string when "title" is missing, which takes the
                // placeholder branch and skips the cover, texts and progress bar.
                String title = listening.optString("title");
                if (title.isEmpty()) {
                    drawText(
                        "\u0645\u0634\u063a\u0651\u0644 \u0627\u0644\u0642\u0631\u0622\u0646",
                        canvasWidth * 0.51f,
                        canvasHeight * 0.3f,
                        canvasWidth * 0.68f,
                        fontSize * 0.2f,
                        textColor,
                        mediumTypeface
                    );
                    drawText(
                        "\u0627\u062e\u062a\u0631 \u0633\u0648\u0631\u0629 \u0645\u0646 \u0627\u0644\u0645\u0635\u062d\u0641",
                        canvasWidth * 0.51f,
                        canvasHeight * 0.48f,
                        canvasWidth * 0.78f,
                        fontSize * 0.13f,
                        subtextColor,
                        regularTypeface
                    );
                    break;
                }
                // The cover is a square 30% of fontSize on a side, inset 2.8% of the width from
                // the left edge; the same inset also pads the progress bar on both sides.
                int coverSize = Math.round(fontSize * 0.3f);
                float coverInset = canvasWidth * 0.028f;
                int coverX = Math.round(coverInset);
                int coverY = Math.round(canvasHeight * 0.11f);
                int readerId = listening.optInt("readerId");
                Bitmap cover = null;
                // optInt returns 0 for a missing readerId, so no photo is looked up and the
                // fallback drawable is drawn instead.
                if (readerId > 0) {
                    cover = reciterPhotos.get(readerId);
                    if (cover == null) {
                        // The photo is loaded from assets at a path built from readerId. A missing
                        // asset throws IOException, which is ignored, so cover stays null.
                        try (
                            InputStream photoStream = context
                                .getAssets()
                                .open("ayat-site/reciters/" + readerId + ".jpg")
                        ) {
                            // Decoded at half resolution.
                            cover = BitmapFactory.decodeStream(
                                photoStream,
                                null,
                                new BitmapFactory.Options() {
                                    {
                                        inSampleSize = 2;
                                    }
                                }
                            );
                            // decodeStream returns null for data it cannot decode, so only
                            // successfully decoded photos are cached.
                            if (cover != null) reciterPhotos.put(readerId, cover);
                        } catch (IOException ignored) {}
                    }
                }
                if (cover != null) {
                    RectF photoRect = new RectF(coverX, coverY, coverX + coverSize, coverY + coverSize);
                    Path photoPath = new Path();
                    photoPath.addRoundRect(
                        photoRect,
                        coverSize * 0.2f,
                        coverSize * 0.2f,
                        Path.Direction.CW
                    );
                    // The save and restore calls limit the rounded clip to the photo, so later
                    // text and the progress bar are not clipped.
                    canvas.save();
                    canvas.clipPath(photoPath);
                    canvas.drawBitmap(
                        cover,
                        null,
                        photoRect,
                        new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG)
                    );
                    canvas.restore();
                } else {
                    // Draws the bundled drawable stretched to the same square whenever no photo
                    // was decoded.
                    Drawable fallback = context.getDrawable(R.drawable.canvas_ayat_foreground);
                    if (fallback != null) {
                        fallback.setBounds(coverX, coverY, coverX + coverSize, coverY + coverSize);
                        fallback.draw(canvas);
                    }
                }
                // The title is shown after a fixed prefix and squeezed by drawText into half the
                // width.
                drawText(
                    "\u0633\u0648\u0631\u0629 " + title,
                    canvasWidth * 0.43f,
                    canvasHeight * 0.2f,
                    canvasWidth * 0.5f,
                    fontSize * 0.17f,
                    textColor,
                    mediumTypeface
                );
                drawText(
                    listening.optString("reader"),
                    canvasWidth * 0.43f,
                    canvasHeight * 0.34f,
                    canvasWidth * 0.5f,
                    fontSize * 0.135f,
                    subtextColor,
                    regularTypeface
                );
                // optLong returns 0 for missing keys. Zero duration skips the filled part of the
                // bar and shows a dash instead of the remaining time.
                long position = listening.optLong("position");
                long duration = listening.optLong("duration");
                float progressWidth = canvasWidth - coverInset * 2f;
                float progressTop = canvasHeight * 0.48f;
                // The track is at least 2 px tall so it stays visible on small cards.
                float progressHeight = Math.max(2f, fontSize * 0.019f);
                paint.setColor(darkTheme ? 0xffc0cbb8 : 0xff4b6d60);
                canvas.drawRoundRect(
                    coverInset,
                    progressTop,
                    coverInset + progressWidth,
                    progressTop + progressHeight,
                    3f,
                    3f,
                    paint
                );
                if (duration > 0) {
                    // The fraction played is capped at 1. For example, position 30,000 ms of
                    // 120,000 ms fills a quarter of the track, and a position past the end fills
                    // the whole track.
                    float progressFill = Math.min(1f, (float) position / duration) * progressWidth;
                    paint.setColor(accentColor);
                    canvas.drawRoundRect(
                        coverInset,
                        progressTop,
                        coverInset + progressFill,
                        progressTop + progressHeight,
                        3f,
                        3f,
                        paint
                    );
                }
                drawText(
                    formatDuration(position),
                    canvasWidth * 0.1f,
                    canvasHeight * 0.6f,
                    canvasWidth * 0.16f,
                    fontSize * 0.12f,
                    textColor,
                    regularTypeface
                );
                // The remaining time is clamped at 0 so it never shows as negative, and it is
                // prefixed with a minus sign character.
                drawText(
                    duration > 0
                        ? "\u2212" + formatDuration(Math.max(0, duration - position))
                        : "\u2014",
                    canvasWidth * 0.88f,
                    canvasHeight * 0.6f,
                    canvasWidth * 0.21f,
                    fontSize * 0.12f,
                    textColor,
                    regularTypeface
                );
                break;
            case 3:
                // The ayah card uses the largest base size of the four layouts, width / 2.3.
                fontSize = Math.min(canvasHeight, canvasWidth / 2.3f);
                drawText(
                    "\u0622\u064a\u0629 \u0627\u0644\u064a\u0648\u0645",
                    canvasWidth * 0.5f,
                    canvasHeight * 0.2f,
                    canvasWidth * 0.9f,
                    fontSize * 0.15f,
                    0xff526d5b,
                    regularTypeface
                );
                // With no verse, only the header and a fixed message are drawn, and the surah
                // footer is skipped.
                if (verse == null) {
                    drawText(
                        "\u0627\u0644\u0646\u0635 \u063a\u064a\u0631 \u0645\u062a\u0627\u062d",
                        canvasWidth * 0.5f,
                        canvasHeight * 0.52f,
                        canvasWidth * 0.86f,
                        fontSize * 0.22f,
                        0xff102f26,
                        boldTypeface
                    );
                    break;
                }
                // Shrinks the ayah until it fits in at most three wrapped
                // lines; below 12px it falls back to a single fitted line.
                for (float textSize = fontSize * 0.25f; textSize >= 11f; textSize -= 1f) {
                    // Each pass rebuilds the layout one pixel smaller. For example, a 200 px base
                    // starts at 50 px and can take up to 39 passes before it drops below 12.
                    float layoutWidth = canvasWidth * 0.89f;
                    StaticLayout ayahLayout = buildLayout(
                        verse.text,
                        layoutWidth,
                        textSize,
                        0xff102f26,
                        boldTypeface,
                        3
                    );
                    // setMaxLines(3) drops any text past the third line, so the ayah is accepted
                    // only if the last line ends at the end of the text and the block fits within
                    // 49% of the height.
                    if (
                        ayahLayout.getHeight() <= canvasHeight * 0.49f &&
                        ayahLayout.getLineEnd(ayahLayout.getLineCount() - 1) == verse.text.length()
                    ) {
                        drawLayout(
                            ayahLayout,
                            canvasWidth / 2f,
                            canvasHeight * 0.52f,
                            layoutWidth
                        );
                        break;
                    }
                    // This single shrink-to-width line is drawn only on a pass whose size is under
                    // 12. After that the loop ends because the next size is below 11.
                    if (textSize < 12f) {
                        drawText(
                            verse.text,
                            canvasWidth * 0.5f,
                            canvasHeight * 0.52f,
                            canvasWidth * 0.89f,
                            11f,
                            0xff102f26,
                            boldTypeface
                        );
                    }
                }
                // Footer with a fixed prefix, the surah name and the ayah number in the chosen
                // digits.
                drawText(
                    "\u0633\u0648\u0631\u0629 " +
                    verse.surahName +
                    " \u00b7 " +
                    toLocalDigits(String.valueOf(verse.ayahNumber)),
                    canvasWidth * 0.5f,
                    canvasHeight * 0.84f,
                    canvasWidth * 0.9f,
                    fontSize * 0.15f,
                    0xff526d5b,
                    regularTypeface
                );
                break;
        }
        return bitmap;
    }

    // Builds a centered, right-to-left StaticLayout limited to maxLines.
    public StaticLayout buildLayout(
        String text,
        float width,
        float textSize,
        int color,
        Typeface typeface,
        int maxLines
    ) {
        // These settings stay on the shared paint after the call; the layout measures and draws
        // with this paint.
        paint.setColor(color);
        paint.setTypeface(typeface);
        paint.setTextSize(textSize);
        // The width is truncated to an int and kept at least 1, because the builder does not
        // accept zero width. FIRSTSTRONG_RTL takes the direction from the first strong character
        // and uses right-to-left when there is none.
        return StaticLayout.Builder
            .obtain(text, 0, text.length(), paint, Math.max(1, (int) width))
            .setAlignment(Layout.Alignment.ALIGN_CENTER)
            .setIncludePad(false)
            .setTextDirection(TextDirectionHeuristics.FIRSTSTRONG_RTL)
            .setMaxLines(maxLines)
            .build();
    }

    // StaticLayout.draw renders from the layout origin down and to the right,
    // so translate to position the block center, draw, then restore the canvas.
    public void drawLayout(StaticLayout layout, float centerX, float centerY, float width) {
        canvas.save();
        // The block is centred on the given point: a 200 px wide, 40 px tall layout centred at
        // (300, 100) starts drawing at (200, 80).
        canvas.translate(centerX - width / 2f, centerY - layout.getHeight() / 2f);
        layout.draw(canvas);
        canvas.restore();
    }

    public void drawIcon(float x, float y, float radius, int prayerIndex) {
        paint.setColor(accentColor);
        // The stroke width is a quarter of the radius but never under 1 px.
        paint.setStrokeWidth(Math.max(1f, radius * 0.25f));
        paint.setStyle(Paint.Style.STROKE);
        // Index 4 is drawn as two open arcs, and every other index gets a circle with rays.
        if (prayerIndex == 4) {
            canvas.drawArc(
                new RectF(x - radius, y - radius, x + radius, y + radius),
                20f,
                240f,
                false,
                paint
            );
            canvas.drawArc(
                new RectF(
                    x - radius * 0.35f,
                    y - radius * 1.06f,
                    x + radius * 1.05f,
                    y + radius * 0.35f
                ),
                30f,
                155f,
                false,
                paint
            );
        } else {
            canvas.drawCircle(x, y, radius * 0.58f, paint);
            // Eight rays at 45° steps, each running from 0.86 to 1.28 times the radius, outside
            // the 0.58-radius circle.
            for (int degree = 0; degree < 360; degree += 45) {
                double radians = Math.toRadians(degree);
                canvas.drawLine(
                    x + (float) Math.cos(radians) * radius * 0.86f,
                    y + (float) Math.sin(radians) * radius * 0.86f,
                    x + (float) Math.cos(radians) * radius * 1.28f,
                    y + (float) Math.sin(radians) * radius * 1.28f,
                    paint
                );
            }
        }
        // Puts the shared paint back to fill style, because the background, highlight and progress
        // drawing all expect filled shapes.
        paint.setStyle(Paint.Style.FILL);
    }

    // Draws single-line text centered on a point, shrunk to fit the given width.
    public void drawText(
        String value,
        float centerX,
        float centerY,
        float width,
        float textSize,
        int color,
        Typeface typeface
    ) {
        paint.setTypeface(typeface);
        paint.setTextSize(textSize);
        // The text is measured at the requested size and scaled down to fit width minus 3 px. For
        // example, at width 100 a 194 px measurement at size 20 becomes size 20 × 97 / 194 = 10.
        // Math.max(1, …) keeps the scale positive when width is under 4.
        float measured = Layout.getDesiredWidth(value, paint);
        float maxWidth = width - 3f;
        drawLayout(
            buildLayout(
                value,
                width,
                (measured > maxWidth)
                    ? textSize * (Math.max(1f, maxWidth) / measured)
                    : textSize,
                color,
                typeface,
                1
            ),
            centerX,
            centerY,
            width
        );
    }
}
