/*
 * Filename filter that accepts only names ending in ".json", matched case-sensitively; the
 * directory argument is ignored.
 */
package app.audio;

import java.io.File;
import java.io.FilenameFilter;

public final class JsonFileFilter implements FilenameFilter {
    @Override
    public final boolean accept(File directory, String name) {
        return name.endsWith(".json");
    }
}
