/*
 * Maps a ReadingAudio to its chapter int; any other argument throws ClassCastException.
 */
package app.audio;

import java.util.function.ToIntFunction;

public final class ChapterNumberExtractor implements ToIntFunction {
    @Override
    public final int applyAsInt(Object audio) {
        return ((ReadingAudio)audio).chapter;
    }
}
