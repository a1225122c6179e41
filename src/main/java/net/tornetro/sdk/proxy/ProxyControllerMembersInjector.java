/*
 * Fills a ProxyController's injected fields from two providers, the ResourceFetcher into
 * cacheNetworkCombiner and the CacheManager into cache. ProxyControllerFactory calls injectMembers
 * on each new instance, and ProxyController.init() relies on both fields being set.
 */
package net.tornetro.sdk.proxy;

import dagger.MembersInjector;

import javax.inject.Provider;

import net.tornetro.sdk.cache.CacheManager;
import net.tornetro.sdk.fetch.ResourceFetcher;

public final class ProxyControllerMembersInjector implements MembersInjector<ProxyController> {

    private final Provider<ResourceFetcher> cacheNetworkCombinerProvider;

    private final Provider<CacheManager> cacheProvider;

    public ProxyControllerMembersInjector(
            Provider<ResourceFetcher> cacheNetworkCombinerProvider,
            Provider<CacheManager> cacheProvider) {

        assert cacheNetworkCombinerProvider != null;
        this.cacheNetworkCombinerProvider = cacheNetworkCombinerProvider;
        assert cacheProvider != null;
        this.cacheProvider = cacheProvider;
    }

    @Override
    public void injectMembers(ProxyController instance) {

        // A null instance is rejected with an explicit message before any field is written.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }

        // Each injection calls get() on the providers, so whether instances are shared depends on
        // the providers' scope.
        instance.cacheNetworkCombiner = cacheNetworkCombinerProvider.get();
        instance.cache = cacheProvider.get();
  }

    public static MembersInjector<ProxyController> create(
            Provider<ResourceFetcher> cacheNetworkCombinerProvider,
            Provider<CacheManager> cacheProvider) {
    return new ProxyControllerMembersInjector(cacheNetworkCombinerProvider, cacheProvider);
  }
}
