package net.tornetro.sdk.utils;

import dagger.internal.Factory;

public enum SystemClockFactory implements Factory<SystemClock2> {
    INSTANCE;

    public SystemClock2 create() {
        return new SystemClock2();
    }

    public static Factory<SystemClock2> asFactory() {
        return INSTANCE;
    }

    @Override
    public SystemClock2 get() {
        return create();
    }
}
