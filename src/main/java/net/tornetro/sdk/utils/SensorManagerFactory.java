package net.tornetro.sdk.utils;

import android.hardware.SensorManager;

import dagger.internal.Factory;

public final class SensorManagerFactory implements Factory<SensorManager> {
    private final SystemServicesModule module;

    public SensorManagerFactory(SystemServicesModule module) {
        assert module != null;
        this.module = module;
    }

    @Override
    public SensorManager get() {
        SensorManager provided = module.provideSensorManager();
        if (provided == null) {
            throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
        }
        return provided;
    }

    public static Factory<SensorManager> create(SystemServicesModule module) {
        return new SensorManagerFactory(module);
    }
}
