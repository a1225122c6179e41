/*
 * Single-instance enum factory: each get call builds a new Sleeper through its package-private
 * constructor.
 */
package net.tornetro.sdk.utils.threads;

import dagger.internal.Factory;

public enum SleeperFactory implements Factory<Sleeper> {
    INSTANCE;

    public Sleeper newSleeper() {
        return new Sleeper();
    }

    public static Factory<Sleeper> getInstance() {
        return INSTANCE;
    }

    @Override
    public Sleeper get() {
        return newSleeper();
    }
}
