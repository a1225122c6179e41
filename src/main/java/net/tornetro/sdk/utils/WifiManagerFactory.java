package net.tornetro.sdk.utils;

import android.net.wifi.WifiManager;

import dagger.internal.Factory;

public final class WifiManagerFactory implements Factory<WifiManager> {
    private final SystemServicesModule module;

    public WifiManagerFactory(SystemServicesModule module) {
        assert module != null;
        this.module = module;
    }

    @Override
    public WifiManager get() {
        WifiManager provided = module.provideWifiManager();
        if (provided == null) {
            throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
        }
        return provided;
    }

    public static Factory<WifiManager> create(SystemServicesModule module) {
        return new WifiManagerFactory(module);
    }
}
