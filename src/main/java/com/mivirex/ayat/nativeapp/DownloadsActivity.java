/*
 * Shows a scrolling right-to-left list of saved recitations, built from JSON metadata files in the
 * audio directory, each with play and delete buttons. When the media state has a URL, it also
 * shows a button to save the current surah. onCreate builds a MediaController for AyatMediaService
 * from a SessionToken, keeps its future in controllerFuture and registers listeners on that
 * future. refreshList rebuilds every view from the browser and isSaving fields. onDestroy
 * releases the session through the future.
 */
package com.mivirex.ayat.nativeapp;

import app.audio.AudioFiles;
import app.audio.ChapterNumberExtractor;
import app.audio.JsonFileFilter;
import app.audio.ReaderNameExtractor;
import app.audio.ReadingAudio;

import androidx.media3.session.MediaController;

import androidx.media3.session.SessionToken;

import com.mivirex.ayat.audio.AyatMediaService;

import app.geo.DownloadItemClickListener;
import app.geo.RunnableClickListener;

import playback.ControllerReadyTask;
import app.playback.ToastTask;

import app.quran.PlaybackUtils;

import android.app.Activity;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.google.common.util.concurrent.ListenableFuture;

import session.MainThreadExecutor;

/** Lists the downloaded recitations with play and delete buttons, and offers to download the current surah. */
public final class DownloadsActivity extends Activity {
    public static final int NONE = 0;
    public LinearLayout list;
    /**
     * This points to the status line from the latest refreshList and is replaced on every rebuild.
     */
    public TextView statusView;
    public MediaController browser;
    public ListenableFuture<MediaController> controllerFuture;
    /**
     * While this is true, the status line shows the saving message and the save-current button is
     * disabled.
     */
    public boolean isSaving;

    @Override public final void onCreate(Bundle state) {
        super.onCreate(state);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(0xFFF3EEE0);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        // The padding converts 20dp to pixels, and the top gets double. At density 2.0 that is
        // 40px on the sides and bottom and 80px on top.
        int pad = Math.round(20 * getResources().getDisplayMetrics().density);
        list.setPadding(pad, pad * 2, pad, pad);
        scroll.addView(list);
        setContentView(scroll);
        // Connect to AyatMediaService asynchronously; the listeners run once the connection settles.
        SessionToken token = new SessionToken(this, new ComponentName(this, AyatMediaService.class));
        ListenableFuture<MediaController> holder = new MediaController.Builder(this, token).buildAsync();
        // The future is kept so onDestroy can release the session through it.
        controllerFuture = holder;
        holder.addListener(new ControllerReadyTask(11, this), new MainThreadExecutor(2, this));
        // browser has not been assigned in onCreate, so this first pass builds the list with play
        // buttons disabled.
        refreshList();
    }

    public final TextView addTextView(int size, String text) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(0xFF102F26);
        list.addView(view);
        return view;
    }

    public final void refreshList() {
        // Clearing first lets refreshList be called repeatedly without duplicating rows.
        list.removeAllViews();
        addTextView(25, "التلاوات المحمّلة");
        statusView = addTextView(15, isSaving ? "جارٍ حفظ التلاوة على الجهاز…" : "");
        org.json.JSONObject current = AyatMediaService.buildStateJson(browser);
        // optString returns an empty string for a missing key, so the save button appears only
        // when the state has a non-empty url.
        if (!current.optString("url").isEmpty()) {
            ToastTask save = new ToastTask(this, current, 21);
            android.widget.Button saveCurrent = new android.widget.Button(this);
            saveCurrent.setText("تنزيل السورة الحالية");
            saveCurrent.setOnClickListener(new RunnableClickListener(save, 0));
            list.addView(saveCurrent);
            // The button is disabled during a save so a second save cannot start alongside it.
            saveCurrent.setEnabled(!isSaving);
        }
        // Only saved recitations whose audio file is still cached are listed.
        File[] files = AudioFiles.getAudioDirectory(this).listFiles(new JsonFileFilter());
        java.util.ArrayList<ReadingAudio> entries = new java.util.ArrayList<>();
        if (files != null) {
            // Each file is parsed on its own. An unreadable file, malformed JSON or a missing url,
            // which makes getString throw, skips only that file.
            for (File file : files) try {
                org.json.JSONObject meta = new org.json.JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                String url = meta.getString("url");
                // An entry is kept only if its URL passes isTrustedMp3Url and a cached audio file
                // exists. A missing chapter or readerId becomes 0 through optInt.
                if (PlaybackUtils.isTrustedMp3Url(url) && AudioFiles.findCachedAudio(this, url) != null) entries.add(new ReadingAudio(url, meta.optString("title"), meta.optString("reader"), meta.optInt("chapter"), meta.optInt("readerId")));
            } catch (Exception ignored) { }
            // listFiles returns null when the directory is missing or cannot be read. The
            // remaining entries are sorted by chapter, then by reader.
            entries.sort(java.util.Comparator.comparingInt(new ChapterNumberExtractor()).thenComparing(new ReaderNameExtractor()));
        }
        if (entries.isEmpty()) addTextView(17, "لا توجد تلاوات محمّلة");
        for (ReadingAudio item : entries) {
            addTextView(17, item.title + " · " + item.reader);
            LinearLayout row = new LinearLayout(this);
            android.widget.Button play = new android.widget.Button(this);
            play.setText("تشغيل");
            // Playback needs the session's browser, so the button stays disabled while browser is
            // null.
            play.setEnabled(browser != null);
            // Play and delete share one listener class, told apart by the last argument: 0 for
            // play and 1 for delete.
            play.setOnClickListener(new DownloadItemClickListener(this, item, 0));
            android.widget.Button delete = new android.widget.Button(this);
            delete.setText("حذف");
            delete.setOnClickListener(new DownloadItemClickListener(this, item, 1));
            row.addView(play); row.addView(delete); list.addView(row);
        }
    }

    /**
     * The session is released through the future before browser is cleared, so later refreshes
     * leave play disabled.
     */
    @Override public final void onDestroy() { if (controllerFuture != null) MediaController.releaseFuture(controllerFuture); browser = null; super.onDestroy(); }
}
