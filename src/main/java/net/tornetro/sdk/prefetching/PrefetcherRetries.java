package net.tornetro.sdk.prefetching;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.tornetro.sdk.config.PolicyVersionMonitor;
import net.tornetro.sdk.utils.TornetroPreferences;

/**
 * The retries a failed prefetch may still have, and the retry that is pending (its number, 0 for none), kept in the
 * preferences so that a pending retry is scheduled again when the SDK starts.
 */
@Singleton
public class PrefetcherRetries {
    @Inject TornetroPreferences prefs;
    @Inject PolicyVersionMonitor versionMonitor;

    private final Object lock = new Object();

    @Inject
    public PrefetcherRetries() {
    }

    public void setRetries(int retries) {
        synchronized (lock) {
            prefs.putInt("pref_prefetch_retries_allowed", retries);
            prefs.putInt("pref_prefetch_retries_used", 0);
        }
    }

    /** @return the number of the retry to schedule, or 0 when none is left */
    public int consumeRetry(long iterationVersion) {
        synchronized (lock) {
            if (iterationVersion != versionMonitor.getVersion()) {
                return 0; // a prefetch of an older policy has no say over the retries
            }
            int used = prefs.getInt("pref_prefetch_retries_used", 0);
            if (used >= prefs.getInt("pref_prefetch_retries_allowed", 2)) {
                prefs.putInt("pref_prefetch_retry_pending", 0);
                return 0;
            }
            used++;
            prefs.putInt("pref_prefetch_retries_used", used);
            prefs.putInt("pref_prefetch_retry_pending", used);
            return used;
        }
    }

    public void resetRetries(long iterationVersion) {
        synchronized (lock) {
            if (iterationVersion != versionMonitor.getVersion()) {
                return;
            }
            prefs.putInt("pref_prefetch_retries_used", 0);
            prefs.putInt("pref_prefetch_retry_pending", 0);
        }
    }

    public int getPendingCount() {
        return prefs.getInt("pref_prefetch_retry_pending", 0);
    }

    /** A retry that could not run now stays pending. */
    public void scheduleRetry() {
        synchronized (lock) {
            prefs.putInt("pref_prefetch_retry_pending", Math.max(1, getPendingCount()));
        }
    }
}
