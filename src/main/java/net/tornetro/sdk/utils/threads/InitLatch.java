/*
 * Makes threads wait, for a bounded time, until a one-time initialization is signalled.
 * markInitDone sets the volatile flag and counts down the single-count latch. After that,
 * waitForInit returns at once; before it, waitForInit blocks in awaitLatch for up to
 * timeoutSeconds.
 */
package net.tornetro.sdk.utils.threads;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.tornetro.sdk.config.DisableableGate;
import net.tornetro.sdk.utils.Logger;

public class InitLatch {
    private volatile boolean initDone = false;
    private final CountDownLatch latch = new CountDownLatch(1);
    private final String tag;
    private final int timeoutSeconds;

    public InitLatch(String tag, int timeoutInSeconds) {
        this.tag = tag;
        this.timeoutSeconds = timeoutInSeconds;
    }

    public void markInitDone() {
        initDone = true;
        latch.countDown();
        Logger.d(tag + " initDone......");
    }

    /**
     * On timeout this disables DisableableGate and throws: tag "cache" gives the reason "cache
     * latch init timed out". On interrupt it logs, restores the interrupt flag and returns without
     * throwing.
     */
    public static void awaitLatch(String tag, int cacheOpenTimeoutInSeconds, CountDownLatch initLatch) {
        try {
            boolean openSucceededInReasonableTime = initLatch.await(cacheOpenTimeoutInSeconds, TimeUnit.SECONDS);
            if (!openSucceededInReasonableTime) {
                String reason = tag + " latch init timed out";
                DisableableGate.disable(reason);
                throw new IllegalStateException(reason);
            }
        } catch (InterruptedException e) {
            Logger.e(e);
            Thread.currentThread().interrupt();
        }
    }

    public void waitForInit() {
        if (!initDone) {
            Logger.d(tag, "waitForInit for", timeoutSeconds, "seconds......");

            awaitLatch(tag, timeoutSeconds, latch);
        }
    }
}
