/*
 * An immutable verse record holding the surah number, ayah number, surah name and text. Its
 * equality, hash and string form are all built from the array that values() returns.
 */
package app.quran;

import core.ValueObject;

import java.util.Arrays;

public final class VerseInfo extends ValueObject {
    public final String text;
    public final String surahName;
    public final int surahNumber;
    public final int ayahNumber;

    public VerseInfo(int surahNumber, int ayahNumber, String surahName, String text) {
        this.surahNumber = surahNumber;
        this.ayahNumber = ayahNumber;
        this.surahName = surahName;
        this.text = text;
    }

    @Override
    public final boolean equals(Object o) {
        return o != null && VerseInfo.class == o.getClass()
                && Arrays.equals(this.values(), ((VerseInfo) o).values());
    }

    /**
     * The order here fixes the order used by equals, hashCode and toString; the two ints are
     * boxed.
     */
    public final Object[] values() {
        return new Object[]{surahNumber, ayahNumber, surahName, text};
    }

    @Override
    public final int hashCode() {
        // Mixing in the class hash keeps the result different from a bare Arrays.hashCode of the
        // same four values.
        return Arrays.hashCode(this.values()) * 31 + VerseInfo.class.hashCode();
    }

    @Override
    public final String toString() {
        Object[] fieldValues = this.values();
        StringBuilder builder = new StringBuilder();
        // Labels for the entries of values(), in order.
        String[] fieldNames = "a;b;c;d".length() == 0 ? new String[0] : "a;b;c;d".split(";");
        builder.append(VerseInfo.class.getSimpleName()).append("[");
        int n = 0;
        // Pairs each label with the value at the same index, adding a comma and space after every
        // entry except the last.
        while (n < fieldNames.length) {
            builder.append(fieldNames[n]).append("=").append(fieldValues[n]);
            if (n != fieldNames.length - 1) {
                builder.append(", ");
            }
            ++n;
        }
        return builder.append("]").toString();
    }
}
