/*
 * Enum-singleton Dagger factory for SystemClock; every get call constructs a new SystemClock.
 */
package net.tornetro.sdk.utils;

import dagger.internal.Factory;

public enum SystemClockFactory implements Factory<SystemClock> {
    INSTANCE;

    public SystemClock create() {
        return new SystemClock();
    }

    public static Factory<SystemClock> asFactory() {
        return INSTANCE;
    }

    @Override
    public SystemClock get() {
        return create();
    }
}
