/*
 * The declared prayer tile provider, its chooser and the tile it draws.
 */
package com.mivirex.ayat.widgets;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import adhan.PrayerCalculator;
import android.app.*;
import android.appwidget.*;
import android.content.*;
import android.content.pm.*;
import android.content.res.XmlResourceParser;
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

/**
 * NATIVE graphics mode draws real bitmaps, so the tile's bitmap has a measurable width.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetConfigurationTest {
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prayer = app.getSharedPreferences("prayer", 0);
    final ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(app));

    static WidgetConfiguration open(int id) {
        return ReferenceWidgetSettingsTest.open(WidgetConfiguration.class, id);
    }

    /** Binds the id to the manifest's tile receiver as a launcher does, with the info its meta-data names. */
    int bindTile(int id) throws Exception {
        PackageManager pm = app.getPackageManager();
        ActivityInfo receiver = null;
        for (ResolveInfo found : pm.queryBroadcastReceivers(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setPackage(app.getPackageName()), PackageManager.GET_META_DATA)) {
            if (found.activityInfo.name.equals(ReferenceWidgetProvider.class.getName())) receiver = found.activityInfo;
        }
        XmlResourceParser xml = receiver.loadXmlMetaData(pm, AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
        // Moves the parser to the root element so its attributes can be read.
        while (xml.next() != XmlResourceParser.START_TAG) {}
        String android = "http://schemas.android.com/apk/res/android";
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, receiver.name);
        info.configure = new ComponentName(app, xml.getAttributeValue(android, "configure"));
        info.initialLayout = xml.getAttributeResourceValue(android, "initialLayout", 0);
        host.addInstalledProvider(info);
        host.setAllowedToBindAppWidgets(true);
        // Binding only succeeds once the provider is installed and binding is allowed.
        assertTrue(AppWidgetManager.getInstance(app).bindAppWidgetIdIfAllowed(id, info.provider));
        return id;
    }

    static void choose(int item) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    ImageView tile(int id) {
        // Looks the view up on every call, because each redraw gives the host a new view.
        return host.getViewFor(id).findViewById(R.id.prayer_tile_image);
    }

    /**
     * Recomputes the schedule from the saved settings and formats one prayer's time as HH:mm, to
     * match what the tile states.
     */
    String timeOf(int prayerIndex) {
        return PrayerCalculator.computeSchedule(new PrayerSettings(app).getConfig(), Instant.now()).prayers()
            .get(prayerIndex).time().format(DateTimeFormatter.ofPattern("HH:mm"));
    }

    @Test public void choiceStoresThePrayerDrawsItsTileAndReturnsOk() throws Exception {
        ReferenceWidgetProviderTest.saveLocation(prayer);
        int id = bindTile(31);
        // A stored choice of 3 shows as the checked item in the five-item list.
        prayer.edit().putInt("widget-31", 3).commit();
        AppWidgetProviderInfo info = AppWidgetManager.getInstance(app).getAppWidgetInfo(id);
        assertEquals(R.layout.prayer_tile, info.initialLayout);
        // The configure activity is built from the class name the XML gives, not from a fixed
        // class.
        Activity activity = Robolectric.buildActivity(Class.forName(info.configure.getClassName()).asSubclass(Activity.class),
            new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(5, dialog.getListView().getCount());
        assertEquals("العصر", dialog.getListView().getItemAtPosition(2));
        assertEquals(3, dialog.getListView().getCheckedItemPosition());
        // Choosing item 1 stores it under "widget-31" and redraws the tile with that prayer's
        // label and time.
        choose(1);
        assertEquals(1, prayer.getInt("widget-31", 0));
        assertEquals("الظهر " + timeOf(1), tile(id).getContentDescription());
        // 200 x 100 dp when the host reports no size, scaled by sqrt(62000 / 80000).
        assertEquals(176, ((BitmapDrawable) tile(id).getDrawable()).getBitmap().getWidth());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        // Tapping the tile's root opens the salah section of HybridActivity, carrying the widget
        // id.
        Intent open = ReferenceWidgetProviderTest.tap(host.getViewFor(id).findViewById(R.id.prayer_tile_root));
        assertEquals(HybridActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("salah", open.getStringExtra("section"));
        assertEquals(id, open.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        // The receiver that Android creates by its manifest name leaves the tile as it is on an update.
        ((BroadcastReceiver) Class.forName(info.provider.getClassName()).getConstructor().newInstance()).onReceive(app,
            new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        // The tile's description is unchanged after the update broadcast.
        assertEquals("الظهر " + timeOf(1), tile(id).getContentDescription());
    }

    @Test public void tileShowsThePromptWithoutLocationAndArabicDigitsWhenSet() throws Exception {
        int id = bindTile(32);
        open(id);
        choose(4);
        // With no location saved, the tile shows the prompt to set one.
        assertEquals("اضبط موقع الصلاة", tile(id).getContentDescription());
        ReferenceWidgetProviderTest.saveLocation(prayer);
        prayer.edit().putBoolean("arabic", true).commit();
        open(id);
        choose(0);
        // With "arabic" on, both the hours and the minutes are written in Arabic-Indic digits.
        assertTrue(tile(id).getContentDescription().toString().matches("الفجر [٠-٩]{2}:[٠-٩]{2}"));
    }

    @Test public void cancelOtherProviderAndUnknownIdFinishWithoutResult() throws Exception {
        WidgetConfiguration cancelled = open(bindTile(33));
        ReferenceWidgetSettingsTest.click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(cancelled.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
        // Cancelling stores no choice for the widget.
        assertFalse(prayer.contains("widget-33"));
        ShadowAlertDialog.reset();
        // A widget of another provider and an id never bound, 98, both finish cancelled without
        // showing a dialog.
        for (int id : new int[] {ReferenceWidgetSettingsTest.place(34, DayWidget.class), 98}) {
            WidgetConfiguration other = open(id);
            assertTrue(other.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(other).getResultCode());
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
