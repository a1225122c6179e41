/*
 * Fills the injected fields of a ProxyWebViewClient from Dagger providers, after first letting the
 * injector for the WebViewClient supertype run. The factory calls injectMembers right after
 * construction. Each call pulls a value from every provider, so whether instances are shared
 * depends on how those providers are bound.
 */
package net.tornetro.sdk.viewer;

import android.webkit.WebViewClient;

import dagger.MembersInjector;

import javax.inject.Provider;

import net.tornetro.sdk.cache.CacheManager;
import net.tornetro.sdk.proxy.ProxyController;
import net.tornetro.sdk.fetch.ResourceFetcher;

public final class ProxyWebViewClientMembersInjector
    implements MembersInjector<ProxyWebViewClient> {
  private final MembersInjector<WebViewClient> supertypeInjector;
  private final Provider<ResourceFetcher> cacheNetworkCombinerProvider;
  private final Provider<ProxyController> proxyServerProvider;
  private final Provider<CacheManager> cacheProvider;

  public ProxyWebViewClientMembersInjector(
      MembersInjector<WebViewClient> supertypeInjector,
      Provider<ResourceFetcher> cacheNetworkCombinerProvider,
      Provider<ProxyController> proxyServerProvider,
      Provider<CacheManager> cacheProvider) {
    // These null checks are assertions, so they run only when assertions are enabled; otherwise a
    // null argument fails later, inside injectMembers or create's caller.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert cacheNetworkCombinerProvider != null;
    this.cacheNetworkCombinerProvider = cacheNetworkCombinerProvider;
    assert proxyServerProvider != null;
    this.proxyServerProvider = proxyServerProvider;
    assert cacheProvider != null;
    this.cacheProvider = cacheProvider;
  }

  @Override
  public void injectMembers(ProxyWebViewClient instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // A null instance is rejected before anything runs; supertype injection then comes before the
    // three fields of this class are assigned.
    supertypeInjector.injectMembers(instance);
    instance.cacheNetworkCombiner = cacheNetworkCombinerProvider.get();
    instance.proxyServer = proxyServerProvider.get();
    instance.cache = cacheProvider.get();
  }

  public static MembersInjector<ProxyWebViewClient> create(
      MembersInjector<WebViewClient> supertypeInjector,
      Provider<ResourceFetcher> cacheNetworkCombinerProvider,
      Provider<ProxyController> proxyServerProvider,
      Provider<CacheManager> cacheProvider) {
    return new ProxyWebViewClientMembersInjector(
        supertypeInjector,
        cacheNetworkCombinerProvider,
        proxyServerProvider,
        cacheProvider);
  }
}
