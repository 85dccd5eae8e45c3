/*
 * The day's verse for the verse widget, cached with its epoch day; ReferenceWidgetProvider fills
 * and reads both fields under a lock on this class.
 */
package app.quran;

public final class VerseStore {
    public static long cachedDay;
    public static VerseInfo cachedVerse;
}
