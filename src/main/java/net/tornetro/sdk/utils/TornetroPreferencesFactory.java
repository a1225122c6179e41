/*
 * Dagger factory for TornetroPreferences. Each get call asks the Context provider for a context,
 * constructs a new instance with it, and then runs the members injector on it. Any singleton
 * scoping is applied outside this class, since the factory caches nothing.
 */
package net.tornetro.sdk.utils;

import android.content.Context;

import dagger.MembersInjector;
import dagger.internal.Factory;

import javax.inject.Provider;

public final class TornetroPreferencesFactory implements Factory<TornetroPreferences> {
    private final MembersInjector<TornetroPreferences> membersInjector;
    private final Provider<Context> contextProvider;

    public TornetroPreferencesFactory(MembersInjector<TornetroPreferences> membersInjector, Provider<Context> contextProvider) {
        assert membersInjector != null;
        this.membersInjector = membersInjector;
        assert contextProvider != null;
        this.contextProvider = contextProvider;
    }

    public TornetroPreferences create() {
        // The constructor needs the context, so it comes from the provider here rather than
        // through the members injector.
        TornetroPreferences instance = new TornetroPreferences(contextProvider.get());
        membersInjector.injectMembers(instance);
        return instance;
    }

    public static Factory<TornetroPreferences> newFactory(MembersInjector<TornetroPreferences> membersInjector, Provider<Context> contextProvider) {
        return new TornetroPreferencesFactory(membersInjector, contextProvider);
    }

    @Override
    public TornetroPreferences get() {
        return create();
    }
}
