/*
 * Immutable value describing one audio item, whose value behaviour all comes from fieldValues.
 * equals compares those arrays, hashCode hashes them and toString prints them. toJson writes the
 * same five fields, and AudioFiles stores that JSON beside a downloaded track.
 */
package app.audio;

import java.util.Arrays;

import core.ValueObject;

import org.json.JSONException;
import org.json.JSONObject;

public final class ReadingAudio extends ValueObject {
    public final String url;
    public final String title;
    public final String reader;
    public final int chapter;
    public final int readerId;

    /**
     * Arguments are stored by position as url, title, reader, chapter and readerId, whatever the
     * parameter names say.
     */
    public ReadingAudio(String input, String name, String localeSource, int version, int localeId) {
        this.url = input;
        this.title = name;
        this.reader = localeSource;
        this.chapter = version;
        this.readerId = localeId;
    }

    @Override
    public final boolean equals(Object other) {
        boolean result = false;

        if (other != null) {
            Class otherClass = other.getClass();

            // Exact class comparison, not instanceof; null or any other class yields false.
            if (ReadingAudio.class == otherClass) {
                ReadingAudio otherValueObject = (ReadingAudio) other;
                result = Arrays.equals(this.fieldValues(), otherValueObject.fieldValues());
            }
        }

        return result;
    }

    /**
     * The order here fixes both the toString labels and the hash value, so reordering changes
     * hashCode results.
     */
    public final Object[] fieldValues() {
        Integer in1 = Integer.valueOf(this.chapter);
        Integer in2 = Integer.valueOf(this.readerId);

        return new Object[]{this.url, this.title, this.reader, in1, in2};
    }

    public final JSONObject toJson() throws JSONException {
        return new JSONObject().put("url", this.url).put("title", this.title).put("reader", this.reader).put("chapter", this.chapter).put("readerId", this.readerId);
    }

    @Override
    public final int hashCode() {
        int result = Arrays.hashCode(this.fieldValues());
        // Mixing in the class hash keeps the result apart from a plain hash of the same five
        // values.
        return result * 31 + ReadingAudio.class.hashCode();
    }

    @Override
    public final String toString() {
        // The labels pair by position with fieldValues, e.g. ReadingAudio[a=<url>, b=<title>,
        // c=<reader>, d=2, e=7].
        String fieldCsv = "a;b;c;d;e";
        Object[] values = this.fieldValues();
        String[] fieldNames = fieldCsv.length() == 0 ? new String[0] : fieldCsv.split(";");
        StringBuilder result = new StringBuilder();
        result.append(ReadingAudio.class.getSimpleName());
        result.append("[");
        int fieldCount = fieldNames.length;

        for (int index = 0; index < fieldCount; ++index) {
            String fieldName = fieldNames[index];
            result.append(fieldName);
            result.append("=");
            result.append(values[index]);
            if (index != fieldNames.length - 1) {
                result.append(", ");
            }
        }

        result.append("]");
        return result.toString();
    }
}
