/*
 * Maps a ReadingAudio to its reader string; other arguments throw ClassCastException.
 */
package app.audio;

import java.util.function.Function;

public final class ReaderNameExtractor implements Function {
    @Override
    public final Object apply(Object audio) {
        return ((ReadingAudio)audio).reader;
    }
}
