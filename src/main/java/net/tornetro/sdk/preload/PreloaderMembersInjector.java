/*
 * Fills a Preloader's injected fields from two providers: the PolicyManager into policy and the
 * ClientServerTimeTracker into clientTimeOffsetTracker. PreloaderFactory calls injectMembers right
 * after constructing an instance.
 */
package net.tornetro.sdk.preload;

import dagger.MembersInjector;

import javax.inject.Provider;

import net.tornetro.sdk.config.ClientServerTimeTracker;
import net.tornetro.sdk.config.PolicyManager;

public final class PreloaderMembersInjector implements MembersInjector<Preloader> {

    private final Provider<PolicyManager> policyProvider;

    private final Provider<ClientServerTimeTracker> trackerProvider;

    public PreloaderMembersInjector(
            Provider<PolicyManager> policyProvider,
            Provider<ClientServerTimeTracker> trackerProvider) {

        assert policyProvider != null;
        this.policyProvider = policyProvider;
        assert trackerProvider != null;
        this.trackerProvider = trackerProvider;
    }

    @Override
    public void injectMembers(Preloader instance) {

        // A null instance fails fast with an explicit message instead of failing on the first
        // field assignment.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }

        // Each call asks the providers again, so the scope the providers apply decides whether
        // instances are shared.
        instance.policy = policyProvider.get();
        instance.clientTimeOffsetTracker = trackerProvider.get();
  }

    public static MembersInjector<Preloader> create(
            Provider<PolicyManager> policyProvider,
            Provider<ClientServerTimeTracker> trackerProvider) {
    return new PreloaderMembersInjector(policyProvider, trackerProvider);
  }
}
