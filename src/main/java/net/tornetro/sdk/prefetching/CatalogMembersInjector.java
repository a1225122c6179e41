/*
 * Fills the dependency fields of an existing PrefetchCatalog from five Dagger providers. The
 * constructor only stores the providers. On every injectMembers call, each provider is asked for a
 * value, which is assigned straight into the catalog's package-visible fields. The static create
 * method just forwards to the constructor.
 */
package net.tornetro.sdk.prefetching;

import dagger.MembersInjector;

import javax.inject.Provider;

import net.tornetro.sdk.cache.CatalogItemUrlModifier;
import net.tornetro.sdk.config.PolicyManager;
import net.tornetro.sdk.network.NetworkMonitor;
import net.tornetro.sdk.utils.SystemClock;
import net.tornetro.sdk.utils.TornetroPreferences;

public final class CatalogMembersInjector implements MembersInjector<PrefetchCatalog> {
    private final Provider<NetworkMonitor> networkStatsProvider;

    private final Provider<PolicyManager> policyProvider;

    private final Provider<SystemClock> clockProvider;

    private final Provider<TornetroPreferences> prefsProvider;

    private final Provider<CatalogItemUrlModifier> catalogItemUrlModifierProvider;

    public CatalogMembersInjector(Provider<NetworkMonitor> networkStatsProvider,
                                  Provider<PolicyManager> policyProvider, Provider<SystemClock> clockProvider,
                                  Provider<TornetroPreferences> prefsProvider,
                                  Provider<CatalogItemUrlModifier> catalogItemUrlModifierProvider) {
        // These checks run only when Java assertions are enabled. Otherwise a null provider is
        // stored and only surfaces as a NullPointerException once injectMembers calls it.
        assert networkStatsProvider != null;
        this.networkStatsProvider = networkStatsProvider;
        assert policyProvider != null;
        this.policyProvider = policyProvider;
        assert clockProvider != null;
        this.clockProvider = clockProvider;
        assert prefsProvider != null;
        this.prefsProvider = prefsProvider;
        assert catalogItemUrlModifierProvider != null;
        this.catalogItemUrlModifierProvider = catalogItemUrlModifierProvider;
    }

    @Override
    public void injectMembers(PrefetchCatalog instance) {
        // A null target is rejected before any field is assigned, so nothing is left
        // half-injected.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // Field and provider names differ: the network monitor goes into networkClient, the policy
        // manager into configManager, and the url modifier into urlCanonicalizer.
        instance.networkClient = networkStatsProvider.get();
        instance.configManager = policyProvider.get();
        instance.clock = clockProvider.get();
        instance.prefs = prefsProvider.get();
        instance.urlCanonicalizer = catalogItemUrlModifierProvider.get();
    }

    public static MembersInjector<PrefetchCatalog> create(
            Provider<NetworkMonitor> networkStatsProvider,
            Provider<PolicyManager> policyProvider, Provider<SystemClock> clockProvider,
            Provider<TornetroPreferences> prefsProvider,
            Provider<CatalogItemUrlModifier> catalogItemUrlModifierProvider) {
        return new CatalogMembersInjector(networkStatsProvider, policyProvider, clockProvider,
                prefsProvider, catalogItemUrlModifierProvider);
    }
}
