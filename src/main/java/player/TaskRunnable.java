/*
 * Runs one of three jobs on a single target object, chosen by kind. Kind 0 walks owner.z, calling
 * l(true) on each item, hands any non-null h its item's e through b and then clears h and g, and
 * finally runs and drops the q_2 callback held in owner.s. Kind 1 removes a Messenger's binder
 * from a collection. Any other kind pushes the activity's media state to its WebView as JSON and
 * reposts itself every 350 ms, but only while the activity is resumed and has a WebView.
 */
package player;

import android.os.Messenger;

import com.mivirex.ayat.audio.AyatMediaService;
import com.mivirex.ayat.nativeapp.HybridActivity;

import java.util.Iterator;

import m0.A_2;

import x.L_2;
import x.S_2;

import a0.n_2;

import n0.m_2;

import D.q_2;

import t.i_2;

public final class TaskRunnable implements Runnable {
    // selects which task run() performs on the target
    public final int kind;
    /**
     * The object the task acts on. run() casts it to L_2, m_2 or HybridActivity according to kind,
     * so a target that does not match its kind throws ClassCastException there.
     */
    public final Object target;

    public TaskRunnable(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                L_2 owner = (L_2) this.target;
                Iterator it = owner.z.iterator();
                while (it.hasNext()) {
                    S_2 item = (S_2) it.next();
                    item.l(true);
                    i_2 handle = item.h;
                    if (handle != null) {
                        handle.b(item.e);
                        // Clearing h and g after b runs means a later run skips this item instead
                        // of passing e to the same handle again.
                        item.h = null;
                        item.g = null;
                    }
                }
                n_2 state = owner.s;
                q_2 callback = (q_2) state.i;
                // The callback is run once and then nulled, so running this task twice does not
                // call it twice.
                if (callback != null) {
                    callback.a();
                    state.i = null;
                }
                state.j_3 = null;
                return;
            case 1:
                m_2 connection = (m_2) this.target;
                // The Messenger's binder is the key removed, so only the entry registered under
                // that exact binder goes.
                connection.g.e.remove(((Messenger) connection.e.g).getBinder());
                return;
            default:
                HybridActivity hybridActivity = (HybridActivity) this.target;
                if (hybridActivity.resumed && hybridActivity.webView != null) {
                    A_2 webSession = hybridActivity.mediaSession;
                    if (webSession != null) {
                        String stateJson = AyatMediaService.buildState(webSession).toString();
                        // Comparing with the last JSON sent skips the script call when nothing
                        // changed, while the poll below is still rescheduled.
                        if (!stateJson.equals(hybridActivity.lastStateJson)) {
                            hybridActivity.lastStateJson = stateJson;
                            // The optional call `?.` makes the script do nothing if the page has
                            // not defined window.__ayatHybrid yet.
                            hybridActivity.webView.evaluateJavascript("window.__ayatHybrid?.sync(" + stateJson + ")", null);
                        }
                    }
                    // Reposting this same instance makes a polling loop. The loop ends on the
                    // first run that finds the activity paused or without a WebView, and it
                    // restarts only if something posts the task again.
                    hybridActivity.handler.postDelayed(this, 350L);
                    return;
                }
                return;
        }
    }
}
