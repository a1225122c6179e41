package net.tornetro.sdk.utils.callbacks;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import net.tornetro.utils.ICallback;

/**
 * Runs callbacks once the state is complete; subclasses supply the state and call complete().
 */
public abstract class StateNotifier<TState> {
    private final Object lock = new Object();
    /**
     * Entries compare by identity, so registering the same callback twice gives two entries and
     * two deliveries.
     */
    private final Set<CallbackEntry> entries = new HashSet<>();
    /**
     * Volatile so isDone() can read it without the lock.
     */
    protected volatile boolean done = false;

    public enum Repeats {
        /**
         * Remove the callback after a single invocation of the callback.
         */
        ONCE,
        /**
         * Keep the callback after it has been invoked.
         */
        ALWAYS
    }

    public class CallbackEntry {
        public final ICallback<TState> callback;
        public final Repeats repeats;

        CallbackEntry(Repeats repeats, ICallback<TState> callback) {
            this.repeats = repeats;
            this.callback = callback;
        }
    }


    /**
     * Register a callback.  If already done, the callback is invoked immediately, and a ONCE callback is then not
     * kept.
     */
    public void register(Repeats repeats, ICallback<TState> callback) {
        boolean shouldInvokeNow = false;
        // Checking done and adding the entry under the same lock as complete() means each callback
        // is either in complete()'s copy or sees done here, so it is delivered at least once.
        synchronized (lock) {
            if (done) {
                shouldInvokeNow = true;
            }
            if (done && repeats.equals(Repeats.ONCE)) {
                //done and not repeatable - no entry to enqueue
            } else {
                entries.add(new CallbackEntry(repeats, callback));
            }
        }

        // Delivered outside the lock so the callback never runs while holding it.
        if (shouldInvokeNow) {
            deliver(callback);
        }
    }

    protected abstract TState getState();

    protected final void deliver(ICallback<TState> callback) {
        // getState() is read at delivery time, not at complete() time.
        callback.callback(getState());
    }

    private void removeOnce(Set<CallbackEntry> callbacks) {
        Iterator<CallbackEntry> iterator = callbacks.iterator();
        while (iterator.hasNext()) {
            CallbackEntry callbackEntry = iterator.next();
            if (callbackEntry.repeats.equals(Repeats.ONCE)) {
                // Removing through the iterator avoids ConcurrentModificationException.
                iterator.remove();
            }
        }
    }

    protected void deliverAll(Set<CallbackEntry> tempCallbacks) {
        {
            for (CallbackEntry entry : tempCallbacks) {
                deliver(entry.callback);
            }
        }
    }

    public boolean isDone() {
        return done;
    }

    /**
     * Mark done - already registered callbacks will be run, ONCE callbacks are removed, and new callbacks
     * will be run immediately.
     */
    protected final void complete() {
        // ALWAYS entries stay registered, so a later complete() delivers to them again.
        Set<CallbackEntry> tempCallbacks = new HashSet<>();
        synchronized (lock) {
            tempCallbacks.addAll(entries);
            removeOnce(entries);

            done = true;
        }
        deliverAll(tempCallbacks);
    }

}
