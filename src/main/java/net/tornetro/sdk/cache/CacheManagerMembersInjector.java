/*
 * Fills the six injected fields of a CacheManager: context, version tracker, URL modifier, clock,
 * policy manager and prefetch catalog. Each value comes from its own provider at injection time.
 * The static create and the constructor only store the providers; injectMembers does the work by
 * delegating to injectFields. The injected manager still has no disk cache until registerListener
 * is called and a policy update arrives.
 */
package net.tornetro.sdk.cache;

import android.content.Context;

import dagger.MembersInjector;

import javax.inject.Provider;

import net.tornetro.sdk.config.PolicyManager;
import net.tornetro.sdk.prefetching.PrefetchCatalog;
import net.tornetro.sdk.utils.SystemClock;
import net.tornetro.sdk.utils.versions.VersionTracker;

public final class CacheManagerMembersInjector implements MembersInjector<CacheManager> {
    private final Provider<Context> contextProvider;
    private final Provider<VersionTracker> appVersionHelperProvider;
    private final Provider<CatalogItemUrlModifier> urlModifierProvider;
    private final Provider<SystemClock> clockProvider;
    private final Provider<PolicyManager> policyProvider;
    private final Provider<PrefetchCatalog> catalogProvider;

    /**
     * The null checks are asserts, so they run only when Java assertions are enabled.
     */
    public CacheManagerMembersInjector(
            Provider<Context> contextProvider,
            Provider<VersionTracker> appVersionHelperProvider,
            Provider<CatalogItemUrlModifier> urlModifierProvider,
            Provider<SystemClock> clockProvider,
            Provider<PolicyManager> policyProvider,
            Provider<PrefetchCatalog> catalogProvider) {
        assert contextProvider != null;
        this.contextProvider = contextProvider;
        assert appVersionHelperProvider != null;
        this.appVersionHelperProvider = appVersionHelperProvider;
        assert urlModifierProvider != null;
        this.urlModifierProvider = urlModifierProvider;
        assert clockProvider != null;
        this.clockProvider = clockProvider;
        assert policyProvider != null;
        this.policyProvider = policyProvider;
        assert catalogProvider != null;
        this.catalogProvider = catalogProvider;
    }

    /**
     * A null instance raises NullPointerException before any provider is asked for a value.
     */
    public void injectFields(CacheManager instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // Sets the fields directly; this works because CacheManager's injected fields are
        // package-private and this class is in the same package. Each provider is queried once per
        // injection, so the provider decides whether managers share instances.
        instance.context = contextProvider.get();
        instance.appVersionHelper = appVersionHelperProvider.get();
        instance.urlModifier = urlModifierProvider.get();
        instance.clock = clockProvider.get();
        instance.policy = policyProvider.get();
        instance.catalog = catalogProvider.get();
    }

    public static MembersInjector<CacheManager> create(
            Provider<Context> contextProvider,
            Provider<VersionTracker> appVersionHelperProvider,
            Provider<CatalogItemUrlModifier> urlModifierProvider,
            Provider<SystemClock> clockProvider,
            Provider<PolicyManager> policyProvider,
            Provider<PrefetchCatalog> catalogProvider) {
        return new CacheManagerMembersInjector(
                contextProvider,
                appVersionHelperProvider,
                urlModifierProvider,
                clockProvider,
                policyProvider,
                catalogProvider);
    }

    @Override
    public void injectMembers(CacheManager instance) {
        injectFields(instance);
    }
}
