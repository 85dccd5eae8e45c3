/*
 * Static helpers behind the Quran audio player and its notification. handleCommand reads a JSON
 * message and screens each URL with isTrustedMp3Url before driving the Player. Depending on the
 * message it may end reminder mode, pushes the auto-next choice to the active player, and
 * then either keeps the current track or builds a new queue with buildMediaItem, which prefers a
 * cached file. loadVerse reads one verse and its surah name from bundled assets. updateVerseText,
 * setTextBitmap and createTextPaint draw text into bitmaps for RemoteViews. The remaining helpers
 * handle span replacement, hex encoding, array widening, state wrapping and the WebView provider
 * lookup.
 */
package app.quran;

import adhan.EventBuilders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.webkit.WebView;
import android.widget.RemoteViews;

import com.mivirex.ayat.audio.AyatMediaService;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Player;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import androidx.media3.exoplayer.ExoPlayer;

import org.json.JSONArray;
import org.json.JSONObject;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import app.audio.AudioFiles;

/**
 * Utilities for playback.
 */
public abstract class PlaybackUtils {
    
    public static long lastUpdateTime = Long.MIN_VALUE;
    public static VerseInfo cachedVerse;
    public static Boolean cachedFlag;

    /**
     * Sets a span, first removing any span of the same type with the same range and flags.
     */
    public static void setUniqueSpan(SpannableStringBuilder spannable, Object what, int start, int end) {
        // Collects the spans of the same class that overlap the range. Only spans with exactly
        // this start, end and exclusive flag are removed, so other spans of that class remain.
        Object[] objArray = spannable.getSpans(start, end, what.getClass());
        for (Object obj : objArray) {
            if (spannable.getSpanStart(obj) == start && spannable.getSpanEnd(obj) == end && spannable.getSpanFlags(obj) == Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) {
                spannable.removeSpan(obj);
            }
        }
        spannable.setSpan(what, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Handles common player commands (load, play, pause, seek, etc.).
     * Only processes trusted MP3 URLs to prevent injection.
     */
    public static void handleCommand(Context context, Player player, JSONObject data) {
        // sameTrack holds when the current item's mediaId equals the message URL. A type that
        // matches no case falls through the switch and has no effect.
        String msgType = data.optString("type");
        String audioUrl = data.optString("url");
        MediaItem current = player.getCurrentMediaItem();
        boolean sameTrack = current != null && current.mediaId.equals(audioUrl);

        switch (msgType) {
            case "load":
            case "play": {
                if (!PlaybackUtils.isTrustedMp3Url(audioUrl)) {
                    return;
                }
                // While reminder mode is on, messages that do not come from a reminder are
                // refused. The one exception is a user-activated play, which first stops the
                // service's reminder foreground and then clears the mode.
                if (!data.optBoolean("fromReminder")) {
                    if (AyatMediaService.reminderMode) {
                        if ("play".equals(msgType) && data.optBoolean("userActivated")) {
                            AyatMediaService service = AyatMediaService.instance;
                            if (service != null) {
                                service.stopReminderForeground();
                            }
                            AyatMediaService.reminderMode = false;
                        } else {
                            return;
                        }
                    }
                }
                // On first load, leave a different track that is already playing alone
                if ("load".equals(msgType) && data.optBoolean("firstLoad") && !sameTrack && player.isPlaying()) {
                    break;
                }
                // Apply autoNext before the queue is replaced so the "stop after track" policy is installed
                ExoPlayer controller = AyatMediaService.activePlayer;
                if (controller != null) {
                    // stopAfter is the inverse of autoNext. The message with code 23 is sent only
                    // when the value changes, and it carries 1 or 0.
                    boolean stopAfter = !data.optBoolean("autoNext");
                    controller.setPauseAtEndOfMediaItems(stopAfter);
                }
                // The same track keeps its position; it is only reloaded when playing it again after
                // an error while a cached copy exists.
                if (sameTrack && (!"play".equals(msgType) || player.getPlayerError() == null
                        || AudioFiles.findCachedAudio(context, audioUrl) == null)) {
                    // A kept track is prepared again only when the playback state is 1; otherwise
                    // its position and state are left untouched.
                    if (player.getPlaybackState() == 1) {
                        player.prepare();
                    }
                } else {
                    // Builds the queue from the tracks array. It reads at most 114 entries and
                    // drops null entries and untrusted URLs without notice. firstIdx records where
                    // the requested URL landed in the filtered list, and a later duplicate
                    // overwrites it. Example: tracks A, an untrusted one and B, with url B, give
                    // the list [A, B] and firstIdx 1.
                    List<MediaItem> trackList = new ArrayList<>();
                    JSONArray tracks = data.optJSONArray("tracks");
                    int firstIdx = -1;
                    if (tracks != null) {
                        int n = Math.min(114, tracks.length());
                        for (int i = 0; i < n; i++) {
                            JSONObject t = tracks.optJSONObject(i);
                            if (t == null || !PlaybackUtils.isTrustedMp3Url(t.optString("url"))) {
                                continue;
                            }
                            if (audioUrl.equals(t.optString("url"))) {
                                firstIdx = trackList.size();
                            }
                            trackList.add(PlaybackUtils.buildMediaItem(context, data,
                                t.optString("url"), t.optString("title"), t.optInt("chapter")));
                        }
                    }
                    // When no tracks were sent, or the requested URL was not among those kept, the
                    // queue is just that one item, built from the message's own title and chapter.
                    if (firstIdx < 0) {
                        MediaItem single = PlaybackUtils.buildMediaItem(context, data,
                            audioUrl, data.optString("title"), data.optInt("chapter"));
                        trackList = Collections.singletonList(single);
                        firstIdx = 0;
                    }
                    // Pauses before replacing the items, then starts the new list at firstIdx from
                    // position 0 and prepares it.
                    player.pause();
                    player.setMediaItems(trackList, firstIdx, 0);
                    player.prepare();
                }
                if ("play".equals(msgType)) {
                    // Restart a finished track before playing it
                    if (player.getPlaybackState() == 4) {
                        player.seekToDefaultPosition();
                    }
                    player.play();
                }
                break;
            }

            case "seek": {
                if (sameTrack) {
                    // Seeks only within the current track; a negative or missing position is
                    // clamped to 0.
                    player.seekTo(Math.max(0, data.optLong("position")));
                }
                break;
            }

            case "pause": {
                // A pause naming another track is ignored.
                if (sameTrack) {
                    player.pause();
                }
                break;
            }

            case "speed":
                // Speed is clamped to 0.25 to 3.0 and volume (next case) to 0 to 1, both
                // defaulting to 1.0 when value is missing; for example a speed of 5 becomes 3.0.
                player.setPlaybackSpeed((float) Math.max(0.25, Math.min(3.0, data.optDouble("value", 1.0))));
                break;

            case "volume":
                player.setVolume((float) Math.max(0, Math.min(1.0, data.optDouble("value", 1.0))));
                break;

            case "repeat":
                // enabled true maps to repeat mode 1; anything else maps to 0.
                int repeatMode = data.optBoolean("enabled") ? 1 : 0;
                player.setRepeatMode(repeatMode);
                break;
        }
    }

    /**
     * Validates an MP3 URL via strict host and path checks.
     */
    public static boolean isTrustedMp3Url(String raw) {
        // Input longer than 2048 characters is rejected before parsing. Every remaining condition
        // must hold: https scheme, a host equal to mp3quran.net or ending in .mp3quran.net
        // ignoring case, no user info, no port or port 443, and a path ending in .mp3 ignoring
        // case. A host such as xmp3quran.net fails because the suffix check includes the leading
        // dot.
        if (raw.length() > 2048) {
            return false;
        }
        Uri uri = Uri.parse(raw);
        String host = uri.getHost();
        return "https".equals(uri.getScheme())
            && host != null
            && (host.equalsIgnoreCase("mp3quran.net") || host.toLowerCase(Locale.ROOT).endsWith(".mp3quran.net"))
            && uri.getUserInfo() == null
            && (uri.getPort() == -1 || uri.getPort() == 443)
            && uri.getPath() != null
            && uri.getPath().toLowerCase(Locale.ROOT).endsWith(".mp3");
    }

    /**
     * Converts bytes to hex.
     */
    public static String toHex(byte[] bytes) {
        // Each byte becomes two lowercase hex digits. A negative byte such as -1 gives ff, because
        // %x on a Byte formats its unsigned value.
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            sb.append(String.format("%02x", Byte.valueOf(bytes[i])));
        }
        return sb.toString();
    }

    /**
     * Converts a serializable value to a long array if possible.
     */
    public static long[] toLongArray(Serializable value) {
        // An int array is copied element by element into a new long array. A long array is
        // returned as the same instance, so the caller shares it. Any other value, including null,
        // yields null.
        if (value instanceof int[]) {
            int[] intVal = (int[]) value;
            long[] longVal = new long[intVal.length];
            for (int i = 0; i < intVal.length; i++) {
                longVal[i] = intVal[i];
            }
            return longVal;
        } else if (value instanceof long[]) {
            return (long[]) value;
        }
        return null;
    }

    /**
     * Returns the WebView provider factory, loaded through the WebView's class loader.
     */
    public static InvocationHandler getWebViewProviderFactory() throws ClassNotFoundException,
        IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        ClassLoader loader;
        // From Android P the WebView class loader is reached through public API. Earlier releases
        // call the non-public static getFactory by reflection and take the loader of the returned
        // object, and reflection failures there are wrapped in RuntimeException.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            loader = WebView.getWebViewClassLoader();
        } else {
            Object factory;
            try {
                Method getFactoryMethod = WebView.class.getDeclaredMethod("getFactory", new Class[0]);
                getFactoryMethod.setAccessible(true);
                factory = getFactoryMethod.invoke(null, new Object[0]);
            } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
                throw new RuntimeException(e);
            }
            loader = factory.getClass().getClassLoader();
        }
        // The glue class is looked up without being initialised, and the result of its static
        // no-argument factory method is cast to InvocationHandler. A missing class or method
        // surfaces as the checked exceptions declared here.
        Object providerFactory = Class.forName("org.chromium.support_lib_glue.SupportLibReflectionUtil", false, loader)
            .getDeclaredMethod("createWebViewProviderFactory", new Class[0]).invoke(null, new Object[0]);
        return (InvocationHandler) providerFactory;
    }

    /**
     * Sets text as a bitmap on a RemoteViews.
     */
    public static void setTextBitmap(int id, int size, Context context, RemoteViews content, String text) {
        // Width is the measured text plus 4 pixels, at least 1; height is the font's top-to-bottom
        // span plus 2. The baseline sits at 1 - top, so with top -30 the text is drawn at y 31,
        // leaving one pixel above. x 2 leaves two pixels on the left.
        Paint paint = PlaybackUtils.createTextPaint(context, 2131099650, size);
        int width = Math.max(1, (int) Math.ceil(paint.measureText(text)) + 4);
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        int height = (metrics.bottom - metrics.top) + 2;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawText(text, 2.0f, 1 - metrics.top, paint);
        content.setImageViewBitmap(id, bitmap);
        // The text exists only as an image, so the content description gives it a readable form.
        content.setContentDescription(id, text);
    }

    /**
     * Wraps a state value unless it is already wrapped; serializable values get a serializable wrapper.
     */
    public static Supplier ensureSerializable(Supplier value) {
        return Suppliers.memoize(value);
    }

    /**
     * Creates a TextPaint for notification and verse drawing.
     */
    public static TextPaint createTextPaint(Context context, int fontRes, int size) {
        TextPaint paint = new TextPaint(1 | 128);
        paint.setTypeface(context.getResources().getFont(fontRes));
        paint.setColor(-1);
        // Text size is twice the given size, so 20 becomes 40.
        paint.setTextSize((float) size * 2.0f);
        return paint;
    }

    /**
     * Loads the verse at the given line index and its surah name from the assets.
     */
    public static VerseInfo loadVerse(Context context, int verseIndex) {
        // Both assets are opened on every call and closed by try-with-resources. The loop reads
        // verseIndex + 1 lines, so line holds the zero-based line verseIndex. If the file ends
        // first, line is null and the method returns null.
        try (
            BufferedReader quranReader = new BufferedReader(new InputStreamReader(
                context.getAssets().open("quran-uthmani.tsv"), StandardCharsets.UTF_8));
            BufferedReader surahReader = new BufferedReader(new InputStreamReader(
                context.getAssets().open("surah-index.json"), StandardCharsets.UTF_8))
        ) {
            String line = null;
            for (int i = 0; i <= verseIndex; i++) {
                line = quranReader.readLine();
            }
            if (line == null) {
                return null;
            }
            // Each line is expected as chapter:verse, a tab, then the text. The JSON array is
            // zero-based, so chapter 2 reads element 1. A missing tab, a bad number or an
            // out-of-range chapter throws, and the catch turns that into a null result.
            int tab = line.indexOf('\t');
            String[] chapterVerse = line.substring(0, tab).split(":");
            int chapter = Integer.parseInt(chapterVerse[0]);
            int verse = Integer.parseInt(chapterVerse[1]);
            StringBuilder sb = new StringBuilder();
            String l;
            while ((l = surahReader.readLine()) != null)
                sb.append(l);
            String surahName = new JSONArray(sb.toString()).getString(chapter - 1);
            return new VerseInfo(chapter, verse, surahName, line.substring(tab + 1));
        } catch (Exception e) {
            return null;
        }
    }

    public static MediaItem buildMediaItem(Context context, JSONObject data, String audioUrl, String title, int chapter) {
        Bundle bundle = new Bundle();
        // The chapter and readerId travel in the metadata extras; title and reader are each cut to
        // at most 140 characters.
        bundle.putInt("chapter", chapter);
        bundle.putInt("readerId", data.optInt("readerId"));
        MediaMetadata.Builder metaBuilder = new MediaMetadata.Builder();
        metaBuilder.setTitle(title.substring(0, Math.min(title.length(), 140)));
        String reader = data.optString("reader");
        metaBuilder.setArtist(reader.substring(0, Math.min(reader.length(), 140)));
        metaBuilder.setExtras(bundle);
        File cached = AudioFiles.findCachedAudio(context, audioUrl);
        // Prefer the locally cached file over the remote URL
        Uri uri = cached == null ? Uri.parse(audioUrl) : Uri.fromFile(cached);
        // A DrmConfig is attached only when the builder has a scheme, and the request is null only
        // when uri is null.
        // The original URL, not the file URI, is the item's media id, so the item is named
        // the same whether it plays from cache or remote.
        return new MediaItem.Builder().setMediaId(audioUrl).setUri(uri)
            .setMediaMetadata(metaBuilder.build()).build();
    }

    /**
     * Renders the verse text as bitmaps into the notification's RemoteViews.
     */
    public static void updateVerseText(Context context, RemoteViews compactView, String verse, boolean displayMode, int timeSeconds) {
        // The layout width is screenWidthDp minus 72, clamped to 260 to 380 and then doubled to
        // suit the doubled text size. A 411dp screen gives 339, then 678 pixels.
        int screenDp = context.getResources().getConfiguration().screenWidthDp;
        int styledWidth = Math.max(260, Math.min(380, screenDp - 72)) * 2;
        // Display mode uses size 17 when timeSeconds is negative and 20 otherwise; the full view
        // uses 23.
        int fontSize = displayMode ? (timeSeconds < 0 ? 17 : 20) : 23;
        TextPaint paint = PlaybackUtils.createTextPaint(context, 2131099648, fontSize);
        StaticLayout line = StaticLayout.Builder.obtain(verse, 0, verse.length(), paint, styledWidth)
            .setIncludePad(false).setTextDirection(TextDirectionHeuristics.RTL).setAlignment(Layout.Alignment.ALIGN_CENTER)
            .build();
        // A page holds 1 line in display mode and 4 otherwise. On SDK 31 and later the full view's
        // height comes from its first page: that page's pixel height halved plus 8, clamped to 48
        // to 150, so 200 pixels gives 108.
        int showLines = displayMode ? 1 : 4;
        if (!displayMode && Build.VERSION.SDK_INT >= 31) {
            float height = Math.max(48, Math.min(150, line.getLineTop(Math.min(showLines, line.getLineCount())) / 2.0f + 8.0f));
            EventBuilders.setViewLayoutHeight(compactView, height);
        }
        // Ceiling division, so 9 lines at 4 per page gives 3 pages. In display mode with a
        // negative time only the first page is drawn; otherwise every page is.
        int pageCount = (line.getLineCount() + showLines - 1) / showLines;
        compactView.removeAllViews(2131165281);
        int visible = displayMode && timeSeconds < 0 ? 1 : pageCount;
        for (int page = 0; page < visible; page++) {
            // Each page bitmap spans lines firstLine to firstLine + showLines, and the last page
            // stops at the final line. Translating by -top makes draw place that slice at the
            // bitmap's origin. ALPHA_8 keeps only coverage, and each bitmap goes into a fresh row
            // view in the container emptied above.
            int firstLine = page * showLines;
            int top = line.getLineTop(firstLine);
            int bottom = line.getLineTop(Math.min(firstLine + showLines, line.getLineCount()));
            Bitmap bit = Bitmap.createBitmap(styledWidth, bottom - top, Bitmap.Config.ALPHA_8);
            Canvas canvas = new Canvas(bit);
            canvas.translate(0.0f, -top);
            line.draw(canvas);
            RemoteViews lineView = new RemoteViews(context.getPackageName(), 2131296296);
            lineView.setImageViewBitmap(2131165335, bit);
            compactView.addView(2131165281, lineView);
        }
        // The rows are images, so the container's description carries the whole verse.
        compactView.setContentDescription(2131165281, verse);
    }
}
