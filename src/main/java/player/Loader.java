/*
 * Holds a loader's single background executor, whose one thread is named after the given string,
 * along with the task it is running and any fatal IOException. isLoading() is true exactly while
 * currentTask is set.
 */
package player;

import A.l_2;

import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.upstream.Loader.LoadErrorAction;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

public final class Loader {
    public static final LoadErrorAction DONT_RETRY;
    public static final LoadErrorAction DONT_RETRY_FATAL;
    public l_2 currentTask;
    public IOException fatalException;
    public final ExecutorService executor;

    static {
        // Two shared LoadErrorAction instances that differ only in their type (2 versus 3).
        DONT_RETRY = androidx.media3.exoplayer.upstream.Loader.DONT_RETRY;
        DONT_RETRY_FATAL = androidx.media3.exoplayer.upstream.Loader.DONT_RETRY_FATAL;
    }

    public Loader(String str) {
        // A single-thread executor runs loads one at a time, in the order they are submitted.
        this.executor = Util.newSingleThreadExecutor("ExoPlayer:Loader:".concat(str));
    }

    public final boolean isLoading() {
        return this.currentTask != null;
    }
}
