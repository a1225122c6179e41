package net.tornetro.sdk.config;

import android.content.Context;

import dagger.MembersInjector;
import dagger.internal.Factory;

import javax.inject.Provider;

public final class DsrPrefsFactory implements Factory<DsrPrefs> {
    private final MembersInjector<DsrPrefs> membersInjector;
    private final Provider<Context> contextProvider;

    public DsrPrefsFactory(MembersInjector<DsrPrefs> membersInjector, Provider<Context> contextProvider) {
        assert membersInjector != null;
        this.membersInjector = membersInjector;
        assert contextProvider != null;
        this.contextProvider = contextProvider;
    }

    @Override
    public DsrPrefs get() {
        DsrPrefs instance = new DsrPrefs(contextProvider.get());
        membersInjector.injectMembers(instance);
        return instance;
    }

    public static Factory<DsrPrefs> create(MembersInjector<DsrPrefs> membersInjector, Provider<Context> contextProvider) {
        return new DsrPrefsFactory(membersInjector, contextProvider);
    }
}
