/*
 * Common base of the app's immutable value classes (ReadingAudio, VerseInfo), with the two static
 * helpers that the build merged into it: the per-widget preference key and a warning log line.
 */
package core;

import android.util.Log;

public abstract class ValueObject {
    /** The preference key of one widget's value, e.g. "widget-12". */
    public static String buildKey(int widgetId, String prefix) {
        return prefix + widgetId;
    }

    /** Logs a warning made of the message followed by the value. */
    public static void logMessage(int value, String message, String tag) {
        Log.w(tag, message + value);
    }
}
