/*
 * Surah names for recitation titles. title reads the asset surah-index.json, a JSON array of the
 * 114 surah names in chapter order, and returns the name of one chapter.
 */
package titles;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;

public final class VerseTitles {
    /** The name of the given chapter (1 to 114); the array is zero-based, so chapter 2 is element 1. */
    public static String title(Context context, int chapter) throws IOException, JSONException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getAssets().open("surah-index.json"), StandardCharsets.UTF_8))) {
            StringBuilder text = new StringBuilder();
            for (String line; (line = reader.readLine()) != null;) text.append(line);
            return new JSONArray(text.toString()).getString(chapter - 1);
        }
    }
}
