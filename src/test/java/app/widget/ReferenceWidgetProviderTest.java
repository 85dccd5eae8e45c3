/*
 * Each provider draws its card into the widget host (Robolectric's AppWidgetManager).
 */
package app.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import adhan.DailySchedule;
import adhan.PrayerCalculator;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.*;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.SizeF;
import android.view.View;
import android.widget.*;
import app.quran.*;
import com.mivirex.ayat.R;
import com.mivirex.ayat.audio.AyatMediaService;
import com.mivirex.ayat.nativeapp.HybridActivity;
import com.mivirex.ayat.widgets.*;
import java.time.*;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;
import settings.PrayerSettings;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReferenceWidgetProviderTest {
    /**
     * Static, so that the static helpers such as tap can reach the application.
     */
    static final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prayer = app.getSharedPreferences("prayer", 0);
    /**
     * Per-widget switches stored under keys made of the widget id and a name, such as
     * "7-countdown" for widget 7.
     */
    final SharedPreferences widgets = app.getSharedPreferences("reference_widgets", 0);
    /**
     * createWidget makes a new widget id and has its provider draw it; getViewFor returns the
     * views drawn for that id.
     */
    final ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(app));

    /** Saves a location (Makkah), as the app's settings do. */
    public static void saveLocation(SharedPreferences prayer) {
        // commit() writes at once, so a provider drawing straight afterwards reads this location.
        prayer.edit().putString("latitude", "21.4225").putString("longitude", "39.8262")
            .putString("zone", "Asia/Riyadh").putString("method", "MAKKAH").commit();
    }

    static ImageView card(View widget) {
        // The card is drawn as an image, and its content description carries the card's text,
        // which most assertions read.
        return widget.findViewById(R.id.reference_card);
    }

    static Bitmap bitmap(ImageView image) {
        // Takes the drawable to be a BitmapDrawable, so pixels can be compared.
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    /** Taps the view and returns the activity intent that its PendingIntent started. */
    public static Intent tap(View view) {
        view.performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    /** Static state that other test classes in this sandbox may leave behind. */
    @Before public void clearStatics() {
        // These caches are static and survive between test classes in the same sandbox, so each
        // test starts from an empty cache and no active player.
        VerseStore.cachedDay = 0;
        VerseStore.cachedVerse = null;
        AyatMediaService.activePlayer = null;
    }

    @Test public void dayWidgetDrawsNextPrayerWithCountdownAndOpensSalah() {
        saveLocation(prayer);
        int id = host.createWidget(DayWidget.class, R.layout.reference_widget);
        View widget = host.getViewFor(id);
        DailySchedule daily = PrayerCalculator.computeSchedule(new PrayerSettings(app).getConfig(), Instant.now());
        // LocalTime prints as hours and minutes when seconds are zero, for example 15:27.
        assertEquals("الصلاة القادمة " + daily.next().prayer().label + "، " + daily.next().time().toLocalTime(),
            card(widget).getContentDescription());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.reference_countdown).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.reference_controls).getVisibility());
        Intent open = tap(card(widget));
        assertEquals(HybridActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("salah", open.getStringExtra("section"));
        // The day widget opens the salah section without a chapter.
        assertFalse(open.hasExtra("chapter"));
    }

    @Test public void countdownNeedsBothSwitchesAndALocationElseThePrompt() {
        saveLocation(prayer);
        int id = host.createWidget(DayWidget.class, R.layout.reference_widget);
        // Turning this widget's own switch off hides the countdown even though the global switch
        // and the location are both present.
        widgets.edit().putBoolean(id + "-countdown", false).commit();
        ReferenceWidgetProvider.updateWidgetsOfType(app, 0);
        assertEquals(View.GONE, host.getViewFor(id).findViewById(R.id.reference_countdown).getVisibility());
        widgets.edit().putBoolean(id + "-countdown", true).commit();
        // With the per-widget switch back on, turning the global switch off in the prayer file
        // hides it as well.
        prayer.edit().putBoolean("countdown", false).commit();
        ReferenceWidgetProvider.updateWidgetsOfType(app, 0);
        assertEquals(View.GONE, host.getViewFor(id).findViewById(R.id.reference_countdown).getVisibility());
        // Clearing the file removes the location, which hides the countdown and makes the card
        // show the prompt.
        prayer.edit().clear().commit();
        ReferenceWidgetProvider.updateWidgetsOfType(app, 0);
        assertEquals(View.GONE, host.getViewFor(id).findViewById(R.id.reference_countdown).getVisibility());
        assertEquals("حدد موقعك لعرض مواقيت الصلاة", card(host.getViewFor(id)).getContentDescription());
    }

    @Test public void timelineListsTheFiveTimesAndDrawsSunriseOnlyWhenChosen() {
        saveLocation(prayer);
        int id = host.createWidget(TimelineWidget.class, R.layout.reference_widget);
        View widget = host.getViewFor(id);
        String description = card(widget).getContentDescription().toString();
        assertTrue(description, description.startsWith("مواقيت الصلاة، الفجر "));
        // Splitting on the separator gives the heading and five times, which is five separators;
        // no sixth entry means sunrise is not listed by default.
        assertEquals(5, description.split("، ").length - 1);
        assertEquals(View.GONE, widget.findViewById(R.id.reference_countdown).getVisibility());
        assertEquals("salah", tap(card(widget)).getStringExtra("section"));
        // An immutable copy is kept, because redrawing may replace the card's bitmap.
        Bitmap plain = bitmap(card(widget)).copy(Bitmap.Config.ARGB_8888, false);
        widgets.edit().putBoolean(id + "-sunrise", true).commit();
        ReferenceWidgetProvider.updateWidgetsOfType(app, 1);
        // Turning the widget's sunrise switch on changes the drawn picture.
        assertFalse(plain.sameAs(bitmap(card(host.getViewFor(id)))));
    }

    @Test public void quranWidgetWithoutPlayerShowsNoButtons() {
        int id = host.createWidget(QuranWidget.class, R.layout.reference_widget);
        View widget = host.getViewFor(id);
        // With no active player the title and reader parts of the description are empty, leaving
        // only the separators.
        assertEquals("مشغل القرآن، ، ", card(widget).getContentDescription());
        assertEquals(View.GONE, widget.findViewById(R.id.reference_controls).getVisibility());
        assertFalse(tap(card(widget)).hasExtra("section"));
    }

    @Test public void todayAyahShowsTheDaysVerseAndKeepsItForTheDay() {
        // The verse of the day is line floorMod(epoch day × 53, 6236); for epoch day 20000 that is
        // 1,060,000 minus 169 × 6236, which is 6116.
        long today = LocalDate.now().toEpochDay();
        VerseInfo expected = PlaybackUtils.loadVerse(app, (int) Math.floorMod(today * 53L, 6236L));
        int id = host.createWidget(TodayAyahWidget.class, R.layout.reference_widget);
        View widget = host.getViewFor(id);
        assertEquals(expected.text + "، سورة " + expected.surahName + "، " + expected.ayahNumber,
            card(widget).getContentDescription());
        Intent open = tap(card(widget));
        assertEquals(expected.surahNumber, open.getIntExtra("chapter", 0));
        assertEquals(expected.ayahNumber, open.getIntExtra("ayah", 0));
        assertFalse(open.hasExtra("section"));
        // Cached for today: another verse in the cache is shown; a stale day loads again.
        VerseStore.cachedVerse = new VerseInfo(1, 1, "الفاتحة", "نص");
        // The cached day is still today, so the verse planted in the cache is drawn instead of
        // loading again.
        ReferenceWidgetProvider.updateWidgetsOfType(app, 3);
        assertEquals("نص، سورة الفاتحة، 1", card(host.getViewFor(id)).getContentDescription());
        VerseStore.cachedDay = today - 1;
        ReferenceWidgetProvider.updateWidgetsOfType(app, 3);
        // A cache dated yesterday is reloaded and replaced by today's verse, compared through
        // VerseInfo equality.
        assertEquals(expected, VerseStore.cachedVerse);
    }

    @Test public void reportedSizesGiveAtMostThreeViewSets() {
        saveLocation(prayer);
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int id = host.createWidget(DayWidget.class, R.layout.reference_widget);
        Bundle options = new Bundle();
        options.putParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES, new ArrayList<>(Arrays.asList(
            new SizeF(200, 80), new SizeF(300, 120), new SizeF(400, 160), new SizeF(500, 200))));
        manager.updateAppWidgetOptions(id, options);
        // The provider's onAppWidgetOptionsChanged is called directly with the same bundle so that
        // it draws for these sizes.
        host.getAppWidgetProviderFor(id).onAppWidgetOptionsChanged(app, manager, id, options);
        Map<Integer, Object> infos = ReflectionHelpers.getField(host, "widgetInfos");
        RemoteViews views = ReflectionHelpers.getField(infos.get(id), "lastRemoteViews");
        // Reflection reads private fields of the Robolectric shadow and of RemoteViews, so
        // renaming them in either library breaks this test.
        List<RemoteViews> sized = ReflectionHelpers.getField(views, "mSizedRemoteViews");
        assertEquals(3, sized.size());
    }
}
