/*
 * Holds a loader's single background executor, whose one thread is named after the given string,
 * along with the task it is running and any fatal IOException. isLoading() is true exactly while
 * currentTask is set.
 */
package player;

import A.k_2;
import A.l_2;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import m.w_2;
import m.z_2;

public final class Loader {
    public static final k_2 RETRY_RESTART;
    public static final k_2 RETRY_CONTINUE;
    public l_2 currentTask;
    public IOException fatalException;
    public final ExecutorService executor;

    static {
        // Two shared k_2 instances that differ only in their first argument (2 versus 3).
        RETRY_RESTART = new k_2(2, -9223372036854775807L);
        RETRY_CONTINUE = new k_2(3, -9223372036854775807L);
    }

    public Loader(String str) {
        // value unused; the read initialises z_2
        int i = z_2.a;
        // A single-thread executor runs loads one at a time, in the order they are submitted.
        this.executor = Executors.newSingleThreadExecutor(new w_2("ExoPlayer:Loader:".concat(str)));
    }

    public final boolean isLoading() {
        return this.currentTask != null;
    }
}
