package net.tornetro.sdk.utils;

import android.content.pm.PackageManager;

import dagger.internal.Factory;

public final class PackageManagerFactory implements Factory<PackageManager> {
    private final SystemServicesModule module;

    public PackageManagerFactory(SystemServicesModule module) {
        assert module != null;
        this.module = module;
    }

    @Override
    public PackageManager get() {
        PackageManager provided = module.providePackageManager();
        if (provided == null) {
            throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
        }
        return provided;
    }

    public static Factory<PackageManager> create(SystemServicesModule module) {
        return new PackageManagerFactory(module);
    }
}
