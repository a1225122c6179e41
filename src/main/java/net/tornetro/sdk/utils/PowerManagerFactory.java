package net.tornetro.sdk.utils;

import android.os.PowerManager;

import dagger.internal.Factory;

public final class PowerManagerFactory implements Factory<PowerManager> {
    private final SystemServicesModule module;

    public PowerManagerFactory(SystemServicesModule module) {
        assert module != null;
        this.module = module;
    }

    @Override
    public PowerManager get() {
        PowerManager provided = module.providePowerManager();
        if (provided == null) {
            throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
        }
        return provided;
    }

    public static Factory<PowerManager> create(SystemServicesModule module) {
        return new PowerManagerFactory(module);
    }
}
