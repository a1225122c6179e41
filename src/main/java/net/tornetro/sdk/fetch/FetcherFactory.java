/*
 * Dagger factory that builds a Fetcher from four providers, resolving each one at the moment a
 * Fetcher is requested.
 */
package net.tornetro.sdk.fetch;

import dagger.internal.Factory;

import javax.inject.Provider;

import net.tornetro.sdk.cache.CacheManager;
import net.tornetro.sdk.utils.SystemClock;
import net.tornetro.sdk.utils.threads.ThreadManager;

public final class FetcherFactory
  implements Factory
{
  private final Provider<ThreadManager> threadsProvider;
  private final Provider<CacheManager> cacheProvider;
  private final Provider<SystemClock> clockProvider;
  private final Provider<LastServeTimeTable> lastServeTimeTableProvider;
  
  public FetcherFactory(Provider<ThreadManager> threadsProvider, Provider<CacheManager> cacheProvider, Provider<SystemClock> clockProvider, Provider<LastServeTimeTable> fetchLastServeFromNetworkTimesTableProvider)
  {
    // These asserts run only when assertions are enabled, so a null provider may otherwise be
    // stored and fail only in createFetcher.
    assert threadsProvider != null;
    this.threadsProvider = threadsProvider;
    assert cacheProvider != null;
    this.cacheProvider = cacheProvider;
    assert clockProvider != null;
    this.clockProvider = clockProvider;
    assert fetchLastServeFromNetworkTimesTableProvider != null;
    this.lastServeTimeTableProvider = fetchLastServeFromNetworkTimesTableProvider;
  }
  
  /**
   * Builds a new Fetcher on every call, and each construction runs CallbackRegistry.ensureHandler
   * again; that call only creates a handler the first time.
   */
  public Fetcher createFetcher()
  {
    return new Fetcher(this.threadsProvider.get(), this.cacheProvider.get(), this.clockProvider.get(), this.lastServeTimeTableProvider.get());
  }
  
  public static Factory<Fetcher> create(Provider<ThreadManager> threadsProvider, Provider<CacheManager> cacheProvider, Provider<SystemClock> clockProvider, Provider<LastServeTimeTable> fetchLastServeFromNetworkTimesTableProvider)
  {
    return new FetcherFactory(threadsProvider, cacheProvider, clockProvider, fetchLastServeFromNetworkTimesTableProvider);
  }
  
  @Override
  public Object get()
  {
    // get() from the Provider contract simply delegates to createFetcher.
    return createFetcher();
  }
}
