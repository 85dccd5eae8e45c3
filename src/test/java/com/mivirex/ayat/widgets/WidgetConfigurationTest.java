/*
 * Issue 8, job 3: the prayer tile chooser and the tile it draws.
 */
package com.mivirex.ayat.widgets;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import adhan.PrayerCalculator;
import android.app.*;
import android.appwidget.AppWidgetManager;
import android.content.*;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import app.widget.*;
import com.mivirex.ayat.R;
import com.mivirex.ayat.nativeapp.HybridActivity;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;
import settings.PrayerSettings;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetConfigurationTest {
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prayer = app.getSharedPreferences("prayer", 0);
    final ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(app));

    static WidgetConfiguration open(int id) {
        return ReferenceWidgetSettingsTest.open(WidgetConfiguration.class, id);
    }

    static void choose(int item) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    ImageView tile(int id) {
        return host.getViewFor(id).findViewById(R.id.prayer_tile_image);
    }

    String timeOf(int prayerIndex) {
        return PrayerCalculator.computeSchedule(new PrayerSettings(app).getConfig(), Instant.now()).prayers()
            .get(prayerIndex).time().format(DateTimeFormatter.ofPattern("HH:mm"));
    }

    @Test public void choiceStoresThePrayerDrawsItsTileAndReturnsOk() {
        ReferenceWidgetProviderTest.saveLocation(prayer);
        int id = ReferenceWidgetSettingsTest.place(31, ReferenceWidgetProvider.class);
        prayer.edit().putInt("widget-31", 3).commit();
        WidgetConfiguration activity = open(id);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(5, dialog.getListView().getCount());
        assertEquals("العصر", dialog.getListView().getItemAtPosition(2));
        assertEquals(3, dialog.getListView().getCheckedItemPosition());
        choose(1);
        assertEquals(1, prayer.getInt("widget-31", 0));
        assertEquals("الظهر " + timeOf(1), tile(id).getContentDescription());
        // 200 x 100 dp when the host reports no size, scaled by sqrt(62000 / 80000).
        assertEquals(176, ((BitmapDrawable) tile(id).getDrawable()).getBitmap().getWidth());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        Intent open = ReferenceWidgetProviderTest.tap(host.getViewFor(id).findViewById(R.id.prayer_tile_root));
        assertEquals(HybridActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("salah", open.getStringExtra("section"));
        assertEquals(id, open.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
    }

    @Test public void tileShowsThePromptWithoutLocationAndArabicDigitsWhenSet() {
        int id = ReferenceWidgetSettingsTest.place(32, ReferenceWidgetProvider.class);
        open(id);
        choose(4);
        assertEquals("اضبط موقع الصلاة", tile(id).getContentDescription());
        ReferenceWidgetProviderTest.saveLocation(prayer);
        prayer.edit().putBoolean("arabic", true).commit();
        open(id);
        choose(0);
        assertTrue(tile(id).getContentDescription().toString().matches("الفجر [٠-٩]{2}:[٠-٩]{2}"));
    }

    @Test public void cancelOtherProviderAndUnknownIdFinishWithoutResult() {
        WidgetConfiguration cancelled = open(ReferenceWidgetSettingsTest.place(33, ReferenceWidgetProvider.class));
        ReferenceWidgetSettingsTest.click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(cancelled.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
        assertFalse(prayer.contains("widget-33"));
        ShadowAlertDialog.reset();
        for (int id : new int[] {ReferenceWidgetSettingsTest.place(34, DayWidget.class), 98}) {
            WidgetConfiguration other = open(id);
            assertTrue(other.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(other).getResultCode());
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
