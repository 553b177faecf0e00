/*
 * Callback with a hook for each Result item and a completion hook.
 */
package remote;

import result.Result;

public interface Listener {
    void onItem(Result item);
    void onComplete();
}
