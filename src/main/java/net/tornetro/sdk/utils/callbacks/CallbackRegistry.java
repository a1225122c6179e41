package net.tornetro.sdk.utils.callbacks;

import java.util.HashSet;
import java.util.Set;

import net.tornetro.sdk.utils.Logger;

/**
 * A registry of callback objects, that allows safe iteration even when listeners are concurrently added/removed.
 */
public class CallbackRegistry<T> {
    /**
     * As a Set, adding an equal callback twice keeps one entry, dispatched once.
     */
    private final Set<T> callbacks = new HashSet<T>();
    private final Object lock = new Object();

    public void add(T callback) {
        synchronized (lock) {
            callbacks.add(callback);
        }
    }

    public void remove(T callback) {
        synchronized (lock) {
            callbacks.remove(callback);
        }
    }

    public interface Invoker<T> {
        void invoke(T target);
    }

    /**
     * Passes each registered callback to the invoker. Errors thrown by one callback are logged and do not stop the
     * others.
     */
    public void dispatch(Invoker<T> invoker) {
        //get a snapshot of the current callbacks
        Set<T> tempCallbacks;
        // The copy is taken under the lock and invoked outside it, so callbacks may add or remove
        // callbacks; one removed after the copy still runs this round.
        synchronized (lock) {
            if (callbacks.isEmpty()) return;
            tempCallbacks = new HashSet<T>(callbacks);
        }
        for (T callback : tempCallbacks) {
            try {
                invoker.invoke(callback);
            } catch (Throwable t) {
                Logger.e(t, "Error caught in a callback", callback);
                //no throw - try to run other callbacks
            }
        }
    }

    public void clear() {
        synchronized (lock) {
            callbacks.clear();
        }
    }
}
