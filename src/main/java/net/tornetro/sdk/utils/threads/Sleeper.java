/*
 * Injectable wrapper around Thread.sleep; interruption surfaces as InterruptedException.
 */
package net.tornetro.sdk.utils.threads;

import javax.inject.Inject;

public class Sleeper {
    @Inject
    Sleeper() {
    }

    public void sleep(long timeInMillis) throws InterruptedException {
        Thread.sleep(timeInMillis);
    }

}
