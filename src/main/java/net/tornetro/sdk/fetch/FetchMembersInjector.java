/*
 * Dagger members injector that fills the package-visible fields of a ResourceFetcher from six
 * providers. create builds it, and injectMembers forwards to injectFields after a cast.
 */
package net.tornetro.sdk.fetch;

import dagger.MembersInjector;

import javax.inject.Provider;

import net.tornetro.sdk.cache.CacheManager;
import net.tornetro.sdk.config.PolicyManager;
import net.tornetro.sdk.utils.HttpUtil;
import net.tornetro.sdk.utils.SystemClock;

public final class FetchMembersInjector
  implements MembersInjector
{
  private final Provider<HttpUtil> httpUtilProvider;
  private final Provider<CacheManager> cacheProvider;
  private final Provider<Fetcher> newDataCallbacksHelperProvider;
  private final Provider<FetchPlaylist> fetchListProvider;
  private final Provider<PolicyManager> policyProvider;
  private final Provider<SystemClock> clockProvider;
  
  public FetchMembersInjector(Provider<HttpUtil> httpUtilProvider, Provider<CacheManager> cacheProvider, Provider<Fetcher> newDataCallbacksHelperProvider, Provider<FetchPlaylist> fetchListProvider, Provider<PolicyManager> policyProvider, Provider<SystemClock> clockProvider)
  {
    // These asserts only run when the JVM has assertions enabled; otherwise a null provider is
    // stored and fails only once it is used.
    assert httpUtilProvider != null;
    this.httpUtilProvider = httpUtilProvider;
    assert cacheProvider != null;
    this.cacheProvider = cacheProvider;
    assert newDataCallbacksHelperProvider != null;
    this.newDataCallbacksHelperProvider = newDataCallbacksHelperProvider;
    assert fetchListProvider != null;
    this.fetchListProvider = fetchListProvider;
    assert policyProvider != null;
    this.policyProvider = policyProvider;
    assert clockProvider != null;
    this.clockProvider = clockProvider;
  }
  
  /**
   * Five providers are resolved now, so ResourceFetcher holds one instance of each from injection
   * time on.
   */
  public void injectFields(ResourceFetcher instance)
  {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.httpClient = this.httpUtilProvider.get();
    instance.cacheStore = this.cacheProvider.get();
    instance.cacheWriter = this.newDataCallbacksHelperProvider.get();
    // The FetchPlaylist provider is stored itself rather than resolved, so ResourceFetcher can
    // call get() whenever it needs a playlist instead of keeping one fetched here.
    instance.fetchListProvider = this.fetchListProvider;
    instance.policy = this.policyProvider.get();
    instance.timeSource = this.clockProvider.get();
  }
  
  public static MembersInjector<ResourceFetcher> create(Provider<HttpUtil> httpUtilProvider, Provider<CacheManager> cacheProvider, Provider<Fetcher> newDataCallbacksHelperProvider, Provider<FetchPlaylist> fetchListProvider, Provider<PolicyManager> policyProvider, Provider<SystemClock> clockProvider)
  {
    return new FetchMembersInjector(httpUtilProvider, cacheProvider, newDataCallbacksHelperProvider, fetchListProvider, policyProvider, clockProvider);
  }
  
  @Override
  public void injectMembers(Object instance)
  {
    // A null argument passes the cast and hits the null check in injectFields; an object of
    // another type throws ClassCastException.
    injectFields((ResourceFetcher)instance);
  }
}
