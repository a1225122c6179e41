/*
 * Dagger factory for PermissionsTester. Each get call constructs a fresh instance with the
 * no-argument constructor, then lets the members injector fill its injected fields, so nothing is
 * cached here.
 */
package net.tornetro.sdk.utils;

import dagger.MembersInjector;
import dagger.internal.Factory;

public final class PermissionsTesterFactory implements Factory<PermissionsTester> {
    private final MembersInjector<PermissionsTester> injector;

    public PermissionsTesterFactory(MembersInjector<PermissionsTester> membersInjector) {
        assert membersInjector != null;
        injector = membersInjector;
    }

    public PermissionsTester create() {
        PermissionsTester instance = new PermissionsTester();
        // Injection must follow construction; skipping it leaves the context field unset.
        injector.injectMembers(instance);
        return instance;
    }

    public static Factory<PermissionsTester> newFactory(MembersInjector<PermissionsTester> membersInjector) {
        return new PermissionsTesterFactory(membersInjector);
    }

    @Override
    public PermissionsTester get() {
        return create();
    }
}
