/*
 * The "prayer" SharedPreferences: the saved location config (written by HybridActivity), the city
 * name, and the display settings that HomeActionTask writes.
 */
package settings;

import adhan.CalculationParameters;
import adhan.PrayerConfig;

import android.content.Context;
import android.content.SharedPreferences;

import java.time.ZoneId;

public final class PrayerSettings {
    public final SharedPreferences preferences;

    public PrayerSettings(Context context) {
        preferences = context.getSharedPreferences("prayer", Context.MODE_PRIVATE);
    }

    /** The saved config, or null until a location was saved. */
    public PrayerConfig getConfig() {
        String latitude = preferences.getString("latitude", null);
        String longitude = preferences.getString("longitude", null);
        if (latitude == null || longitude == null) {
            return null;
        }
        return new PrayerConfig(Double.parseDouble(latitude), Double.parseDouble(longitude),
            ZoneId.of(preferences.getString("zone", ZoneId.systemDefault().getId())),
            CalculationParameters.valueOf(preferences.getString("method", "ISNA")),
            preferences.getBoolean("hanafi", false));
    }

    public String getCity() {
        return preferences.getString("city", "");
    }

    /** Western digits become Arabic-Indic ones when "arabic" is set. */
    public String formatDigits(String text) {
        if (!preferences.getBoolean("arabic", false)) {
            return text;
        }
        StringBuilder digits = new StringBuilder(text);
        for (int i = 0; i < digits.length(); i++) {
            char c = digits.charAt(i);
            if (c >= '0' && c <= '9') {
                digits.setCharAt(i, (char) ('\u0660' + c - '0'));
            }
        }
        return digits.toString();
    }
}
