/*
 * Fills the injected fields of a ReporterMain. The constructor stores the SdkCore injector and one
 * Provider per field; inject first runs the SdkCore injector, then pulls a value from each
 * provider into the matching field. create is a static entry point that builds the same object,
 * and injectMembers adapts the raw MembersInjector interface by casting to ReporterMain. Field
 * values are obtained at inject time, not when the injector is built.
 */
package net.tornetro.sdk.api;

import dagger.MembersInjector;

import javax.inject.Provider;

import net.tornetro.sdk.cache.CacheManager;
import net.tornetro.sdk.cache.CatalogItemUrlModifier;
import net.tornetro.sdk.cache.HlsEntryModifier;
import net.tornetro.sdk.cache.JpegEntryModifier;
import net.tornetro.sdk.cache.OoyalaAuthEntryModifier;
import net.tornetro.sdk.config.DeviceReportCollector;
import net.tornetro.sdk.config.PolicyManager;
import net.tornetro.sdk.config.SdkInfo;
import net.tornetro.sdk.config.SensorSampler;
import net.tornetro.sdk.fetch.Fetcher;
import net.tornetro.sdk.fetch.ResourceFetcher;
import net.tornetro.sdk.gcm.GcmRegistrar;
import net.tornetro.sdk.preload.Preloader;
import net.tornetro.sdk.prefetching.PrefetchCatalog;
import net.tornetro.sdk.prefetching.Prefetcher;
import net.tornetro.sdk.proxy.ProxyController;
import net.tornetro.sdk.utils.PermissionsTester;
import net.tornetro.sdk.viewer.ViewerTabKeeper;
import net.tornetro.sdk.viewer.WebViewConverter;

/**
 * Implements the raw MembersInjector type, so the target's type is checked only by the cast in
 * injectMembers.
 */
public final class ReporterMainMembersInjector implements MembersInjector {
  /**
   * Injector for the SdkCore superclass fields, run before any of this class's own fields.
   */
  private final MembersInjector<SdkCore> supertypeInjector;
  /**
   * One provider per injected field of ReporterMain, in the same order as the fields are assigned
   * in inject.
   */
  private final Provider<CacheManager> cacheProvider;
  private final Provider<CatalogItemUrlModifier> catalogItemUrlModifierProvider;
  private final Provider<ResourceFetcher> fetcherProvider;
  private final Provider<Prefetcher> prefetcherProvider;
  /**
   * Feeds the proxy whose port initServices passes to the HLS and auth modifiers.
   */
  private final Provider<ProxyController> proxyServerProvider;
  private final Provider<WebViewConverter> webViewConverterProvider;
  private final Provider<GcmRegistrar> gcmManagerProvider;
  /**
   * Feeds the tab keeper returned by getTabKeeper and initialized in initServices.
   */
  private final Provider<ViewerTabKeeper> tabKeeperProvider;
  private final Provider<HlsEntryModifier> hlsEntryModifierProvider;
  private final Provider<JpegEntryModifier> jpegEntryModifierProvider;
  private final Provider<OoyalaAuthEntryModifier> ooyalaAuthEntryModifierProvider;
  /**
   * Assigned to ReporterMain.policy2 in inject.
   */
  private final Provider<PolicyManager> policyProvider;
  private final Provider<SensorSampler> sensingUtilityProvider;
  private final Provider<PrefetchCatalog> catalogProvider;
  private final Provider<DeviceReportCollector> deviceStatusReportsProvider;
  /**
   * Feeds the field that handleStream uses to invalidate URL callbacks.
   */
  private final Provider<Fetcher> fetchNewDataCallbacksProvider;
  /**
   * Assigned to ReporterMain.sdkInfo2 in inject.
   */
  private final Provider<SdkInfo> sdkInfoProvider;
  private final Provider<PermissionsTester> permissionsTesterProvider;
  /**
   * Feeds the preloader whose register call happens in startComponents.
   */
  private final Provider<Preloader> preloaderInstructionsProvider;

  /**
   * Each parameter has a distinct Provider type, so the compiler rejects a wrong argument order.
   */
  public ReporterMainMembersInjector(
      MembersInjector<SdkCore> supertypeInjector,
      Provider<CacheManager> cacheProvider, 
      Provider<CatalogItemUrlModifier> catalogItemUrlModifierProvider, 
      Provider<ResourceFetcher> fetcherProvider, 
      Provider<Prefetcher> prefetcherProvider, 
      Provider<ProxyController> proxyServerProvider, 
      Provider<WebViewConverter> webViewConverterProvider, 
      Provider<GcmRegistrar> gcmManagerProvider, 
      Provider<ViewerTabKeeper> tabKeeperProvider, 
      Provider<HlsEntryModifier> hlsEntryModifierProvider, 
      Provider<JpegEntryModifier> jpegEntryModifierProvider, 
      Provider<OoyalaAuthEntryModifier> ooyalaAuthEntryModifierProvider, 
      Provider<PolicyManager> policyProvider, 
      Provider<SensorSampler> sensingUtilityProvider, 
      Provider<PrefetchCatalog> catalogProvider, 
      Provider<DeviceReportCollector> deviceStatusReportsProvider, 
      Provider<Fetcher> fetchNewDataCallbacksProvider, 
      Provider<SdkInfo> sdkInfoProvider, 
      Provider<PermissionsTester> permissionsTesterProvider, 
      Provider<Preloader> preloaderInstructionsProvider) {  
    // The null checks are Java assertions and run only when assertions are enabled; otherwise a
    // null provider is stored and inject throws NullPointerException when it calls get on it.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert cacheProvider != null;
    this.cacheProvider = cacheProvider;
    assert catalogItemUrlModifierProvider != null;
    this.catalogItemUrlModifierProvider = catalogItemUrlModifierProvider;
    assert fetcherProvider != null;
    this.fetcherProvider = fetcherProvider;
    assert prefetcherProvider != null;
    this.prefetcherProvider = prefetcherProvider;
    assert proxyServerProvider != null;
    this.proxyServerProvider = proxyServerProvider;
    assert webViewConverterProvider != null;
    this.webViewConverterProvider = webViewConverterProvider;
    assert gcmManagerProvider != null;
    this.gcmManagerProvider = gcmManagerProvider;
    assert tabKeeperProvider != null;
    this.tabKeeperProvider = tabKeeperProvider;
    assert hlsEntryModifierProvider != null;
    this.hlsEntryModifierProvider = hlsEntryModifierProvider;
    assert jpegEntryModifierProvider != null;
    this.jpegEntryModifierProvider = jpegEntryModifierProvider;
    assert ooyalaAuthEntryModifierProvider != null;
    this.ooyalaAuthEntryModifierProvider = ooyalaAuthEntryModifierProvider;
    assert policyProvider != null;
    this.policyProvider = policyProvider;
    assert sensingUtilityProvider != null;
    this.sensingUtilityProvider = sensingUtilityProvider;
    assert catalogProvider != null;
    this.catalogProvider = catalogProvider;
    assert deviceStatusReportsProvider != null;
    this.deviceStatusReportsProvider = deviceStatusReportsProvider;
    assert fetchNewDataCallbacksProvider != null;
    this.fetchNewDataCallbacksProvider = fetchNewDataCallbacksProvider;
    assert sdkInfoProvider != null;
    this.sdkInfoProvider = sdkInfoProvider;
    assert permissionsTesterProvider != null;
    this.permissionsTesterProvider = permissionsTesterProvider;
    assert preloaderInstructionsProvider != null;
    this.preloaderInstructionsProvider = preloaderInstructionsProvider;
  }

  public void inject(ReporterMain instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The superclass injector runs first so the SdkCore injected state is in place before the
    // subclass fields are set.
    supertypeInjector.injectMembers(instance);
    // Each get call happens on every inject, so injecting a second instance asks the providers
    // again; whether that yields the same object depends on each binding's scope.
    instance.cache = cacheProvider.get();
    instance.catalogItemUrlModifier = catalogItemUrlModifierProvider.get();
    instance.fetcher = fetcherProvider.get();
    instance.prefetcher = prefetcherProvider.get();
    instance.proxyServer = proxyServerProvider.get();
    instance.webViewConverter = webViewConverterProvider.get();
    instance.gcmManager = gcmManagerProvider.get();
    instance.tabKeeper = tabKeeperProvider.get();
    instance.hlsEntryModifier = hlsEntryModifierProvider.get();
    // The JPEG modifier is injected even when JPEG support is off; initServices decides whether to
    // add it to the cache.
    instance.jpegEntryModifier = jpegEntryModifierProvider.get();
    instance.ooyalaAuthEntryModifier = ooyalaAuthEntryModifierProvider.get();
    // Provider named policyProvider fills the field policy2.
    instance.policy2 = policyProvider.get();
    instance.sensingUtility = sensingUtilityProvider.get();
    instance.catalog = catalogProvider.get();
    instance.deviceStatusReports = deviceStatusReportsProvider.get();
    instance.fetchNewDataCallbacks = fetchNewDataCallbacksProvider.get();
    // sdkInfoProvider fills sdkInfo2.
    instance.sdkInfo2 = sdkInfoProvider.get();
    instance.permissionsTester = permissionsTesterProvider.get();
    // Last assignment; once inject returns, every field listed above has been set from its
    // provider.
    instance.preloaderInstructions = preloaderInstructionsProvider.get();
  }

  /**
   * Static entry point that forwards every argument to the constructor unchanged.
   */
  public static MembersInjector<ReporterMain> create(
      MembersInjector<SdkCore> supertypeInjector,
      Provider<CacheManager> cacheProvider, 
      Provider<CatalogItemUrlModifier> catalogItemUrlModifierProvider, 
      Provider<ResourceFetcher> fetcherProvider, 
      Provider<Prefetcher> prefetcherProvider, 
      Provider<ProxyController> proxyServerProvider, 
      Provider<WebViewConverter> webViewConverterProvider, 
      Provider<GcmRegistrar> gcmManagerProvider, 
      Provider<ViewerTabKeeper> tabKeeperProvider, 
      Provider<HlsEntryModifier> hlsEntryModifierProvider, 
      Provider<JpegEntryModifier> jpegEntryModifierProvider, 
      Provider<OoyalaAuthEntryModifier> ooyalaAuthEntryModifierProvider, 
      Provider<PolicyManager> policyProvider, 
      Provider<SensorSampler> sensingUtilityProvider, 
      Provider<PrefetchCatalog> catalogProvider, 
      Provider<DeviceReportCollector> deviceStatusReportsProvider, 
      Provider<Fetcher> fetchNewDataCallbacksProvider, 
      Provider<SdkInfo> sdkInfoProvider, 
      Provider<PermissionsTester> permissionsTesterProvider, 
      Provider<Preloader> preloaderInstructionsProvider) {  
    // Arguments are passed in the constructor's parameter order.
    return new ReporterMainMembersInjector(
        supertypeInjector, 
        cacheProvider, 
        catalogItemUrlModifierProvider, 
        fetcherProvider, 
        prefetcherProvider, 
        proxyServerProvider, 
        webViewConverterProvider, 
        gcmManagerProvider, 
        tabKeeperProvider, 
        hlsEntryModifierProvider, 
        jpegEntryModifierProvider, 
        ooyalaAuthEntryModifierProvider, 
        policyProvider, 
        sensingUtilityProvider, 
        catalogProvider, 
        deviceStatusReportsProvider, 
        fetchNewDataCallbacksProvider, 
        sdkInfoProvider, 
        permissionsTesterProvider, 
        preloaderInstructionsProvider);
  }

  /**
   * Bridge from the raw interface: a non-ReporterMain argument fails with ClassCastException, and
   * null reaches inject, which throws NullPointerException.
   */
  @Override
  public void injectMembers(Object instance) {
    inject((ReporterMain) instance);
  }
}
