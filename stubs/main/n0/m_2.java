/*
 * Stands in for media3's package-private MediaBrowserServiceCompat.ConnectionRecord
 * (androidx.media3.session.legacy): g is its service with the connections map e, and e its
 * callbacks with the Messenger g. Only the members that player.TaskRunnable kind 1 reads.
 */
package n0;

import java.util.HashMap;

public final class m_2 {
    public Service g;
    public Callbacks e;

    public static final class Service {
        public final HashMap<Object, Object> e = new HashMap<>();
    }

    public static final class Callbacks {
        public Object g;
    }
}
