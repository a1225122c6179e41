package net.tornetro.sdk.utils;

import android.telephony.TelephonyManager;

import dagger.internal.Factory;

public final class TelephonyManagerFactory implements Factory<TelephonyManager> {
    private final SystemServicesModule module;

    public TelephonyManagerFactory(SystemServicesModule module) {
        assert module != null;
        this.module = module;
    }

    @Override
    public TelephonyManager get() {
        TelephonyManager provided = module.provideTelephonyManager();
        if (provided == null) {
            throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
        }
        return provided;
    }

    public static Factory<TelephonyManager> create(SystemServicesModule module) {
        return new TelephonyManagerFactory(module);
    }
}
