package net.tornetro.sdk.utils;

import android.net.ConnectivityManager;

import dagger.internal.Factory;

public final class ConnectivityManagerFactory implements Factory<ConnectivityManager> {
    private final SystemServicesModule module;

    public ConnectivityManagerFactory(SystemServicesModule module) {
        assert module != null;
        this.module = module;
    }

    @Override
    public ConnectivityManager get() {
        ConnectivityManager provided = module.provideConnectivityManager();
        if (provided == null) {
            throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
        }
        return provided;
    }

    public static Factory<ConnectivityManager> create(SystemServicesModule module) {
        return new ConnectivityManagerFactory(module);
    }
}
