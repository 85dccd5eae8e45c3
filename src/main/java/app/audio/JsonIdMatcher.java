/*
 * Predicate matching a JSONObject whose "id" equals targetId. optInt gives 0 for a missing id, so
 * a targetId of 0 also matches objects without one.
 */
package app.audio;

import java.util.function.Predicate;

import org.json.JSONObject;

public final class JsonIdMatcher implements Predicate {
    public final int targetId;

    public JsonIdMatcher(int targetId) {
        this.targetId = targetId;
    }

    @Override
    public final boolean test(Object item) {
        return ((JSONObject)item).optInt("id") == this.targetId;
    }
}
