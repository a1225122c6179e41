/*
 * Static facade over one shared StateNotifier instance. schedule registers callbacks on it, and
 * disable sets a process-wide flag before calling complete. getState reports isEnabled, so
 * anything reading the state after disable sees false.
 */
package net.tornetro.sdk.config;

import net.tornetro.sdk.utils.callbacks.StateNotifier;
import net.tornetro.utils.ICallback;

/**
 * Tracks whether SDK components are still enabled; disabling it notifies the registered callbacks.
 */
public class DisableableGate extends StateNotifier {
    private static final DisableableGate instance = new DisableableGate();

    /**
     * Static and volatile, so every thread sees the change. Nothing in this class sets it back to
     * false.
     */
    private static volatile boolean disabled = false;

    public DisableableGate() {
        super();
        done = true;
    }

    protected Boolean checkEnabled() {
        return isEnabled();
    }

    public static void disable(String reason){
        // The flag is set before complete() so that state read during notification already reports
        // disabled.
        disabled = true;
        instance.complete();
    }

    public static void schedule(Repeats repeats,  ICallback<Boolean> callback) {
        instance.register( repeats, callback);
    }

    public static boolean isEnabled(){
        return !disabled;
    }

    @Override
    protected Object getState() {
        return checkEnabled();
    }
}
