/*
 * Dagger members injector that sets a PermissionsTester's context field from a Context provider.
 * It asks the provider again on every injection, and injectMembers simply delegates to
 * injectContext.
 */
package net.tornetro.sdk.utils;

import android.content.Context;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class PermissionsTesterMembersInjector implements MembersInjector<PermissionsTester> {
    private final Provider<Context> contextProvider;

    public PermissionsTesterMembersInjector(Provider<Context> contextProvider) {
        assert contextProvider != null;
        this.contextProvider = contextProvider;
    }

    public void injectContext(PermissionsTester instance) {
        // A null target is rejected with an explicit NullPointerException instead of failing on
        // the field write.
        if(instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        } else {
            instance.context = this.contextProvider.get();
        }
    }

    public static MembersInjector<PermissionsTester> newInjector(Provider<Context> contextProvider) {
        return new PermissionsTesterMembersInjector(contextProvider);
    }

    @Override
    public void injectMembers(PermissionsTester instance) {
        injectContext(instance);
    }
}
