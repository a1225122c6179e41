/*
 * Fills the four @Inject fields of an HlsDownloader from dagger Providers. The factory calls this
 * on each new instance right after construction, and the downloader's methods rely on these fields
 * being set.
 */
package net.tornetro.sdk.utils.hls;

import dagger.MembersInjector;

import javax.inject.Provider;

import net.tornetro.sdk.cache.CacheManager;
import net.tornetro.sdk.cache.HlsEntryModifier;
import net.tornetro.sdk.fetch.ResourceFetcher;
import net.tornetro.sdk.prefetching.PrefetchCatalog;

public final class HlsDownloaderMembersInjector implements MembersInjector {
  private final Provider<CacheManager> cacheProvider;
  private final Provider<ResourceFetcher> fetcherProvider;
  private final Provider<PrefetchCatalog> catalogProvider;
  private final Provider<HlsEntryModifier> entryModifierProvider;
  /**
   * These asserts run only when the JVM has assertions enabled; otherwise a null provider is
   * stored and fails later, inside injectMembers.
   */
  public HlsDownloaderMembersInjector(Provider<CacheManager> cacheProvider, Provider<ResourceFetcher> fetcherProvider, Provider<PrefetchCatalog> catalogProvider, Provider<HlsEntryModifier> hlsEntryModifierProvider) {    assert cacheProvider != null;
    this.cacheProvider = cacheProvider;
    assert fetcherProvider != null;
    this.fetcherProvider = fetcherProvider;
    assert catalogProvider != null;
    this.catalogProvider = catalogProvider;
    assert hlsEntryModifierProvider != null;
    this.entryModifierProvider = hlsEntryModifierProvider;
  }

  public void injectMembers(HlsDownloader instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    } 
    // get() is called on each provider every time an instance is injected, so whether downloaders
    // share one cache or catalog depends on how those providers are bound.
    instance.cache = cacheProvider.get();
    instance.fetcher = fetcherProvider.get();
    instance.catalog = catalogProvider.get();
    instance.entryModifier = entryModifierProvider.get();
  }

  public static MembersInjector<HlsDownloader> create(Provider<CacheManager> cacheProvider,  Provider<ResourceFetcher> fetcherProvider,  Provider<PrefetchCatalog> catalogProvider,  Provider<HlsEntryModifier> hlsEntryModifierProvider) {
    return new HlsDownloaderMembersInjector(cacheProvider, fetcherProvider, catalogProvider, hlsEntryModifierProvider);  
  }
  
  @Override
  public void injectMembers(Object o) {
    // A null argument passes the cast and reaches the NullPointerException above, while an object
    // of any other type fails the cast with a ClassCastException.
    this.injectMembers((HlsDownloader)o);
  }

}
