/*
 * Builds and holds the SDK's full object graph. The Builder takes a required SystemServicesModule
 * and creates default config and cache-storage modules, then the private constructor runs
 * initialize followed by initializeSecondary. Together they assign one provider, and often a
 * members injector, for each SDK type. Almost every provider is wrapped in ScopedProvider, so its
 * first get() builds the instance, drawing its inputs from the providers it was handed, and later
 * calls return that same object for the life of this component. Nothing is built eagerly; the
 * SdkFullComponent getters start construction, and assignments must follow dependency order
 * because each factory captures the provider references current when it is created.
 */
package net.tornetro.sdk.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.webkit.WebViewClient;

import dagger.MembersInjector;
import dagger.internal.MembersInjectors;
import dagger.internal.ScopedProvider;

import javax.inject.Provider;

import net.tornetro.sdk.cache.JpegEntryModifier;
import net.tornetro.sdk.cache.CacheManager;
import net.tornetro.sdk.cache.CacheManagerFactory;
import net.tornetro.sdk.cache.CacheManagerMembersInjector;
import net.tornetro.sdk.cache.CatalogItemUrlModifier;
import net.tornetro.sdk.cache.CatalogItemUrlModifierFactory;
import net.tornetro.sdk.cache.CatalogItemUrlModifierMembersInjector;
import net.tornetro.sdk.config.SdkInfo;
import net.tornetro.sdk.config.SensorSamplerMembersInjector;
import net.tornetro.sdk.config.SensorResults;
import net.tornetro.sdk.config.ServiceMapManager;
import net.tornetro.sdk.config.ServiceMapManagerFactory;
import net.tornetro.sdk.config.ServiceMapMembersInjector;
import net.tornetro.sdk.config.UsageReporter;
import net.tornetro.sdk.config.InstallIdProvider;
import net.tornetro.sdk.config.DeviceInfoPrefsInjector;
import net.tornetro.sdk.config.ClientServerTimeTracker;
import net.tornetro.sdk.config.PolicyVersionMonitorFactory;
import net.tornetro.sdk.config.PolicyVersionMonitorMembersInjector;
import net.tornetro.sdk.config.SpotConstantsLoader;
import net.tornetro.sdk.config.SpotConstantsLoaderFactory;
import net.tornetro.sdk.config.SpotConstantsLoaderMembersInjector;
import net.tornetro.sdk.config.SdkInfoFactory;
import net.tornetro.sdk.config.InstallIdProviderFactory;
import net.tornetro.sdk.config.ValueStore;
import net.tornetro.sdk.config.PolicyVersionMonitor;
import net.tornetro.sdk.config.ClientServerTimeTrackerFactory;
import net.tornetro.sdk.config.ClientServerTimeTrackerInjector;
import net.tornetro.sdk.config.PolicyManager;
import net.tornetro.sdk.config.PolicyFactory;
import net.tornetro.sdk.config.DsrPrefs;
import net.tornetro.sdk.config.DsrPrefsFactory;
import net.tornetro.sdk.config.SensorResultsFactory;
import net.tornetro.sdk.config.SensorResultsMembersInjector;
import net.tornetro.sdk.config.SensorSampler;
import net.tornetro.sdk.config.SensorSamplerFactory;
import net.tornetro.sdk.config.DeviceReportCollector;
import net.tornetro.sdk.config.DeviceReportCollectorFactory;
import net.tornetro.sdk.config.ConfigMembersInjector;
import net.tornetro.sdk.config.UsageReporterFactory;
import net.tornetro.sdk.config.UsageReporterMembersInjector;
import net.tornetro.sdk.config.PolicyFetcher;
import net.tornetro.sdk.config.PolicyFetcherFactory;
import net.tornetro.sdk.config.PolicyFetcherMembersInjector;
import net.tornetro.sdk.config.patch.PatchPayloadFactory;
import net.tornetro.sdk.config.patch.PatchPayloadFactoryProvider;
import net.tornetro.sdk.config.template.DefaultTemplate;
import net.tornetro.sdk.config.template.DefaultTemplateFactory;
import net.tornetro.sdk.database.DatabaseInitializer;
import net.tornetro.sdk.fetch.FetchMembersInjector;
import net.tornetro.sdk.fetch.FetchPlaylistFactory;
import net.tornetro.sdk.fetch.Fetcher;
import net.tornetro.sdk.fetch.FetcherFactory;
import net.tornetro.sdk.fetch.LastServeTimeTable;
import net.tornetro.sdk.fetch.LastServeTimeTableFactory;
import net.tornetro.sdk.fetch.ResourceFetcher;
import net.tornetro.sdk.fetch.ResourceFetcherFactory;
import net.tornetro.sdk.gcm.GcmPrefetcher;
import net.tornetro.sdk.gcm.GcmRegistrar;
import net.tornetro.sdk.network.NetworkMonitor;
import net.tornetro.sdk.network.NetworkMonitorFactory;
import net.tornetro.sdk.network.NetworkMonitorInjector;
import net.tornetro.sdk.network.NetworkScoreParams;
import net.tornetro.sdk.network.NetworkScoreParamsFactory;
import net.tornetro.sdk.network.NetworkScoreParamsInjector;
import net.tornetro.sdk.network.ReportsTransmitter;
import net.tornetro.sdk.network.ReportsTransmitterFactory;
import net.tornetro.sdk.network.TransmitScheduler;
import net.tornetro.sdk.network.TransmitSchedulerFactory;
import net.tornetro.sdk.network.TransmitSchedulerMembersInjector;
import net.tornetro.sdk.prefetching.PrefetchCatalog;
import net.tornetro.sdk.prefetching.CatalogFactory;
import net.tornetro.sdk.prefetching.CatalogMembersInjector;
import net.tornetro.sdk.prefetching.DownloadStats;
import net.tornetro.sdk.prefetching.Prefetcher;
import net.tornetro.sdk.prefetching.PrefetcherRetries;
import net.tornetro.sdk.prefetching.PrefetcherRetriesFactory;
import net.tornetro.sdk.prefetching.PrefetcherRetriesMembersInjector;
import net.tornetro.sdk.preload.Preloader;
import net.tornetro.sdk.proxy.ProxyController;
import net.tornetro.sdk.reports.ActionReportTable;
import net.tornetro.sdk.reports.ActionTable;
import net.tornetro.sdk.reports.ActionReportTableFactory;
import net.tornetro.sdk.reports.ActionReportTableMembersInjector;
import net.tornetro.sdk.reports.DebugLogReporter;
import net.tornetro.sdk.reports.DebugLogReporterFactory;
import net.tornetro.sdk.reports.ErrorRecorder;
import net.tornetro.sdk.reports.ErrorRecorderFactory;
import net.tornetro.sdk.reports.ErrorReporter;
import net.tornetro.sdk.reports.ErrorReporterFactory;
import net.tornetro.sdk.reports.ErrorsTable;
import net.tornetro.sdk.reports.ErrorsTableFactory;
import net.tornetro.sdk.reports.ReportSubmitter;
import net.tornetro.sdk.reports.ReportSubmitterFactory;
import net.tornetro.sdk.utils.HttpUtil;
import net.tornetro.sdk.utils.FileLogger;
import net.tornetro.sdk.utils.FileLoggerFactory;
import net.tornetro.sdk.utils.PermissionsTesterFactory;
import net.tornetro.sdk.utils.PermissionsTesterMembersInjector;
import net.tornetro.sdk.utils.TornetroPreferences;
import net.tornetro.sdk.utils.TornetroPreferencesFactory;
import net.tornetro.sdk.utils.ConnectivityManagerFactory;
import net.tornetro.sdk.utils.PackageManagerFactory;
import net.tornetro.sdk.utils.GcmRegistrationStore;
import net.tornetro.sdk.utils.GcmRegistrationStoreFactory;
import net.tornetro.sdk.utils.ContextFactory;
import net.tornetro.sdk.utils.PowerManagerFactory;
import net.tornetro.sdk.utils.DeviceInfo;
import net.tornetro.sdk.utils.DeviceInfoFactory;
import net.tornetro.sdk.utils.DeviceInfoMembersInjector;
import net.tornetro.sdk.utils.SystemClock;
import net.tornetro.sdk.utils.SystemClockFactory;
import net.tornetro.sdk.utils.TelephonyManagerFactory;
import net.tornetro.sdk.utils.WifiManagerFactory;
import net.tornetro.sdk.utils.SensorManagerFactory;
import net.tornetro.sdk.utils.LoggerFactory;
import net.tornetro.sdk.utils.LoggerMembersInjector;
import net.tornetro.sdk.utils.LogConfigurator;
import net.tornetro.sdk.utils.LogConfiguratorFactory;
import net.tornetro.sdk.utils.LogConfiguratorMembersInjector;
import net.tornetro.sdk.utils.GooglePlayServicesChecker;
import net.tornetro.sdk.utils.threads.Sleeper;
import net.tornetro.sdk.utils.threads.SleeperFactory;
import net.tornetro.sdk.utils.callbacks.StateNotifier;
import net.tornetro.sdk.utils.threads.ThreadManager;
import net.tornetro.sdk.utils.versions.SdkVersionTracker;
import net.tornetro.sdk.utils.versions.SdkVersionTrackerFactory;
import net.tornetro.sdk.utils.versions.VersionTracker;
import net.tornetro.sdk.utils.versions.VersionTrackerFactory;
import net.tornetro.sdk.viewer.ProxyWebViewClient;
import net.tornetro.sdk.viewer.ProxyWebViewClientFactory;
import net.tornetro.sdk.viewer.ProxyWebViewClientMembersInjector;
import net.tornetro.sdk.viewer.ViewerTabKeeper;
import net.tornetro.sdk.viewer.ViewerTabKeeperFactory;
import net.tornetro.sdk.viewer.ViewerTabKeeperMembersInjector;
import net.tornetro.sdk.viewer.WebViewConverter;
import net.tornetro.sdk.viewer.WebViewConverterFactory;
import net.tornetro.sdk.viewer.WebViewConverterMembersInjector;
import net.tornetro.sdk.cache.HlsEntryModifier;
import net.tornetro.sdk.cache.HlsEntryModifierFactory;
import net.tornetro.sdk.cache.JpegEntryModifierFactory;
import net.tornetro.sdk.cache.JpegEntryModifierMembersInjector;
import net.tornetro.sdk.cache.OoyalaAuthEntryModifierFactory;
import net.tornetro.sdk.gcm.GcmPrefetcherFactory;
import net.tornetro.sdk.gcm.GcmPrefetcherMembersInjector;
import net.tornetro.sdk.gcm.GcmRegistrarFactory;
import net.tornetro.sdk.gcm.GcmServiceMembersInjector;
import net.tornetro.sdk.prefetching.DownloadFailureTracker;
import net.tornetro.sdk.prefetching.DownloadFailureTrackerFactory;
import net.tornetro.sdk.prefetching.DownloadStatsFactory;
import net.tornetro.sdk.prefetching.DownloadStatsMembersInjector;
import net.tornetro.sdk.prefetching.FetchStatsReporter;
import net.tornetro.sdk.prefetching.FetchStatsReporterFactory;
import net.tornetro.sdk.prefetching.FetchStatsReporterMembersInjector;
import net.tornetro.sdk.prefetching.PrefetcherFactory;
import net.tornetro.sdk.prefetching.PrefetcherMembersInjector;
import net.tornetro.sdk.preload.PreloaderFactory;
import net.tornetro.sdk.preload.PreloaderMembersInjector;
import net.tornetro.sdk.proxy.ProxyControllerFactory;
import net.tornetro.sdk.proxy.ProxyControllerMembersInjector;
import net.tornetro.sdk.utils.GooglePlayServicesCheckerFactory;
import net.tornetro.sdk.utils.GooglePlayServicesCheckerMembersInjector;
import net.tornetro.sdk.utils.HttpUtilFactory;
import net.tornetro.sdk.utils.Logger;
import net.tornetro.sdk.utils.PermissionsTester;
import net.tornetro.sdk.utils.PowerSaveChecker;
import net.tornetro.sdk.utils.PowerSaveCheckerFactory;
import net.tornetro.sdk.utils.PowerSaveCheckerMembersInjector;
import net.tornetro.sdk.utils.SystemServicesModule;
import net.tornetro.sdk.utils.TornetroSslConfigurator;
import net.tornetro.sdk.utils.TornetroSslConfiguratorFactory;
import net.tornetro.sdk.utils.hls.HlsDownloader;
import net.tornetro.sdk.utils.hls.HlsDownloaderFactory;
import net.tornetro.sdk.utils.hls.HlsDownloaderMembersInjector;
import net.tornetro.sdk.utils.threads.ThreadManagerFactory;

// Dagger component that wires up and holds the SDK's scoped providers.
public final class SdkComponent implements SdkFullComponent {
  /**
   * Most types get a pair: a MembersInjector, which fills the injected members of an already
   * constructed object, and a provider whose factory builds the object and runs that injector on
   * it. Fields are declared in the same order that initialize and initializeSecondary assign them.
   */
  private Provider<Context> contextProvider;
  private Provider<PackageManager> packageManagerProvider;
  private Provider<SdkInfo> sdkInfoProvider;
  private Provider<PowerManager> powerManagerProvider;
  /**
   * Holds the context and power-manager providers and is used only to build deviceInfoProvider
   * below.
   */
  private MembersInjector<DeviceInfo> deviceInfoMembersInjector;
  private Provider<DeviceInfo> deviceInfoProvider;
  private Provider<TornetroPreferences> tornetroPreferencesProvider;
  private MembersInjector<InstallIdProvider> installIdProviderMembersInjector;
  private Provider<InstallIdProvider> installIdProviderProvider;
  private Provider<ValueStore> valueStoreProvider;
  private Provider<DefaultTemplate> defaultTemplateProvider;
  private MembersInjector<PolicyVersionMonitor> policyVersionMonitorMembersInjector;
  private Provider<PolicyVersionMonitor> policyVersionMonitorProvider;
  private Provider<ThreadManager> threadManagerProvider;
  private MembersInjector<ClientServerTimeTracker> clientServerTimeTrackerMembersInjector;
  private Provider<ClientServerTimeTracker> clientServerTimeTrackerProvider;
  private Provider<PolicyManager> policyManagerProvider;
  private Provider<TornetroSslConfigurator> tornetroSslConfiguratorProvider;
  private Provider<HttpUtil> httpUtilProvider;
  private Provider<SdkVersionTracker> sdkVersionTrackerProvider;
  private MembersInjector<PermissionsTester> permissionsTesterMembersInjector;
  private Provider<PermissionsTester> permissionsTesterProvider;
  private MembersInjector<ServiceMapManager> serviceMapManagerMembersInjector;
  private Provider<ServiceMapManager> serviceMapManagerProvider;
  private MembersInjector<TransmitScheduler> transmitSchedulerMembersInjector;
  private Provider<TransmitScheduler> transmitSchedulerProvider;
  private MembersInjector<SpotConstantsLoader> spotConstantsLoaderMembersInjector;
  private Provider<SpotConstantsLoader> spotConstantsLoaderProvider;
  private MembersInjector<ActionReportTable> actionReportTableMembersInjector;
  private Provider<ActionReportTable> actionReportTableProvider;
  private Provider<ErrorsTable> errorsTableProvider;
  private Provider<LastServeTimeTable> lastServeTimeTableProvider;
  private Provider<DatabaseInitializer> databaseInitializerProvider;
  private Provider<ErrorRecorder> errorRecorderProvider;
  private Provider<FileLogger> fileLoggerProvider;
  private Provider<VersionTracker> versionTrackerProvider;
  private Provider<GcmRegistrationStore> gcmRegistrationStoreProvider;
  private Provider<ReportSubmitter> reportSubmitterProvider;
  private Provider<TelephonyManager> telephonyManagerProvider;
  private Provider<WifiManager> wifiManagerProvider;
  private Provider<ConnectivityManager> connectivityManagerProvider;
  private MembersInjector<NetworkScoreParams> networkScoreParamsMembersInjector;
  private Provider<NetworkScoreParams> networkScoreParamsProvider;
  private MembersInjector<NetworkMonitor> networkMonitorMembersInjector;
  private Provider<NetworkMonitor> networkMonitorProvider;
  private Provider<DsrPrefs> dsrPrefsProvider;
  private MembersInjector<SensorResults> sensorResultsMembersInjector;
  private Provider<SensorResults> sensorResultsProvider;
  private Provider<SensorManager> sensorManagerProvider;
  private MembersInjector<SensorSampler> sensorSamplerMembersInjector;
  private Provider<SensorSampler> sensorSamplerProvider;
  private MembersInjector<DeviceReportCollector> deviceReportCollectorMembersInjector;
  private Provider<DeviceReportCollector> deviceReportCollectorProvider;
  private MembersInjector<UsageReporter> usageReporterMembersInjector;
  private Provider<UsageReporter> usageReporterProvider;
  private Provider<ReportsTransmitter> reportsTransmitterProvider;
  private MembersInjector<Logger> loggerMembersInjector;
  private Provider<Logger> loggerProvider;
  private MembersInjector<LogConfigurator> logConfiguratorMembersInjector;
  private Provider<LogConfigurator> logConfiguratorProvider;
  /**
   * Kept as a field rather than only feeding sdkCoreProvider, because initializeSecondary passes
   * this same injector into ReporterMain's injector.
   */
  private MembersInjector<SdkCore> sdkCoreMembersInjector;
  private Provider<SdkCore> sdkCoreProvider;
  private Provider<ErrorReporter> errorReporterProvider;
  private Provider<DebugLogReporter> debugLogReporterProvider;
  private MembersInjector<CatalogItemUrlModifier> catalogItemUrlModifierMembersInjector;
  private Provider<CatalogItemUrlModifier> catalogItemUrlModifierProvider;
  private MembersInjector<PrefetchCatalog> prefetchCatalogMembersInjector;
  private Provider<PrefetchCatalog> prefetchCatalogProvider;
  private MembersInjector<CacheManager> cacheManagerMembersInjector;
  private Provider<CacheManager> cacheManagerProvider;
  private Provider<Fetcher> fetcherProvider;
  private MembersInjector<ResourceFetcher> resourceFetcherMembersInjector;
  private Provider<ResourceFetcher> resourceFetcherProvider;
  private MembersInjector<PolicyFetcher> policyFetcherMembersInjector;
  private Provider<PolicyFetcher> policyFetcherProvider;
  private Provider<HlsEntryModifier> hlsEntryModifierProvider;
  private MembersInjector<HlsDownloader> hlsDownloaderMembersInjector;
  /**
   * Unlike most providers here, this one is not wrapped in ScopedProvider, so this component does
   * not cache the HlsDownloader it returns.
   */
  private Provider<HlsDownloader> hlsDownloaderProvider;
  private MembersInjector<FetchStatsReporter> fetchStatsReporterMembersInjector;
  private Provider<FetchStatsReporter> fetchStatsReporterProvider;
  /**
   * Assigned at the end of initialize, while the provider that uses it is built at the start of
   * initializeSecondary, which ties the two methods to their calling order.
   */
  private MembersInjector<PowerSaveChecker> powerSaveCheckerMembersInjector;
  private Provider<PowerSaveChecker> powerSaveCheckerProvider;
  private MembersInjector<DownloadStats> downloadStatsMembersInjector;
  /**
   * Also left unscoped, so any caching of DownloadStats rests with its factory and not with this
   * component.
   */
  private Provider<DownloadStats> downloadStatsProvider;
  private MembersInjector<PrefetcherRetries> prefetcherRetriesMembersInjector;
  private Provider<PrefetcherRetries> prefetcherRetriesProvider;
  private Provider<PatchPayloadFactory> patchPayloadFactoryProvider;
  private Provider<DownloadFailureTracker> downloadFailureTrackerProvider;
  private MembersInjector<Prefetcher> prefetcherMembersInjector;
  private Provider<Prefetcher> prefetcherProvider;
  private MembersInjector<ProxyController> proxyControllerMembersInjector;
  private Provider<ProxyController> proxyControllerProvider;
  private MembersInjector<ProxyWebViewClient> proxyWebViewClientMembersInjector;
  /**
   * Also left unscoped; WebViewConverter keeps this provider and not a built client.
   */
  private Provider<ProxyWebViewClient> proxyWebViewClientProvider;
  private MembersInjector<WebViewConverter> webViewConverterMembersInjector;
  private Provider<WebViewConverter> webViewConverterProvider;
  private MembersInjector<GooglePlayServicesChecker> googlePlayServicesCheckerMembersInjector;
  private Provider<GooglePlayServicesChecker> googlePlayServicesCheckerProvider;
  private MembersInjector<GcmRegistrar> gcmRegistrarMembersInjector;
  private Provider<GcmRegistrar> gcmRegistrarProvider;
  private MembersInjector<ViewerTabKeeper> viewerTabKeeperMembersInjector;
  private Provider<ViewerTabKeeper> viewerTabKeeperProvider;
  private MembersInjector<JpegEntryModifier> jpegEntryModifierMembersInjector;
  private Provider<JpegEntryModifier> jpegEntryModifierProvider;
  private MembersInjector<Preloader> preloaderMembersInjector;
  private Provider<Preloader> preloaderProvider;
  private MembersInjector<ReporterMain> reporterMainMembersInjector;
  private Provider<ReporterMain> reporterMainProvider;
  private MembersInjector<GcmPrefetcher> gcmPrefetcherMembersInjector;
  private Provider<GcmPrefetcher> gcmPrefetcherProvider;

  /**
   * Only build() calls this, passing its own Builder. initialize has to run first, because
   * initializeSecondary reads providers and the power-save injector that initialize assigns, and
   * would hand null references to its factories if the order were swapped.
   */
  private SdkComponent(Builder builder) {  
    // Checked only when assertions are enabled. The private constructor and the single caller in
    // build() already rule out null.
    assert builder != null;
    initialize(builder);
    initializeSecondary(builder);
  }

  /**
   * Returns a new, empty Builder. A component comes only from calling systemServicesModule on it
   * and then build.
   */
  public static Builder builder() {  
    return new Builder();
  }

  /**
   * Assigns the first part of the graph. Every line may use only fields assigned above it, since a
   * factory holds the provider reference it is given and never rereads the field. For example,
   * moving the permissionsTesterProvider assignment below the serviceMapManager injector would
   * leave that injector holding null. Assigning a provider does not build anything, so this method
   * only wires references.
   */
  private void initialize(final Builder builder) {  
    // Context and every Android system-service provider read builder.androidModule, the one module
    // build() refuses to do without.
    this.contextProvider = ScopedProvider.create(ContextFactory.create(builder.androidModule));
    this.packageManagerProvider = ScopedProvider.create(PackageManagerFactory.create(builder.androidModule));
    // SdkInfoFactory.create() takes no providers, so SdkInfo has no inputs wired in this
    // component.
    this.sdkInfoProvider = ScopedProvider.create(SdkInfoFactory.create());
    this.powerManagerProvider = ScopedProvider.create(PowerManagerFactory.create(builder.androidModule));
    // The injector is built first because DeviceInfoFactory needs it. The factory builds
    // DeviceInfo and then injects the context and power-manager instances into it.
    this.deviceInfoMembersInjector = DeviceInfoMembersInjector.create(contextProvider, powerManagerProvider);
    this.deviceInfoProvider = ScopedProvider.create(DeviceInfoFactory.create(deviceInfoMembersInjector));
    // A no-op members injector means TornetroPreferences receives nothing through field injection.
    // Its only wired input is contextProvider. Almost every stored-state type below depends on
    // this provider.
    this.tornetroPreferencesProvider = ScopedProvider.create(TornetroPreferencesFactory.newFactory(MembersInjectors.<TornetroPreferences>noOp(), contextProvider));
    // InstallIdProvider is filled through DeviceInfoPrefsInjector, so it needs both
    // deviceInfoProvider and tornetroPreferencesProvider assigned above.
    this.installIdProviderMembersInjector = DeviceInfoPrefsInjector.create(deviceInfoProvider, tornetroPreferencesProvider);
    this.installIdProviderProvider = ScopedProvider.create(InstallIdProviderFactory.create(installIdProviderMembersInjector));
    // ValueStore comes from builder.configModule, which build() creates with its default
    // constructor when none was set.
    this.valueStoreProvider = ScopedProvider.create(ConfigFactory.create(builder.configModule, contextProvider));
    // DefaultTemplate draws on install id, value store, device info and SDK info, so all four
    // providers must already be assigned here.
    this.defaultTemplateProvider = ScopedProvider.create(DefaultTemplateFactory.newFactory(MembersInjectors.<DefaultTemplate>noOp(), installIdProviderProvider, valueStoreProvider, deviceInfoProvider, sdkInfoProvider));
    this.policyVersionMonitorMembersInjector = PolicyVersionMonitorMembersInjector.create(tornetroPreferencesProvider);
    this.policyVersionMonitorProvider = ScopedProvider.create(PolicyVersionMonitorFactory.create(policyVersionMonitorMembersInjector));
    this.threadManagerProvider = ScopedProvider.create(ThreadManagerFactory.create(MembersInjectors.<ThreadManager>noOp()));
    // SystemClockFactory.asFactory() is passed straight in here and in many lines below, without a
    // field or ScopedProvider wrap. Whether every user gets the same clock therefore depends on
    // that factory alone.
    this.clientServerTimeTrackerMembersInjector = ClientServerTimeTrackerInjector.create(SystemClockFactory.asFactory(), tornetroPreferencesProvider);
    this.clientServerTimeTrackerProvider = ScopedProvider.create(ClientServerTimeTrackerFactory.create(clientServerTimeTrackerMembersInjector));
    // PolicyManager is one of the most shared nodes. A first getPolicyManager() finds no cached
    // value, runs PolicyFactory, and that factory draws on preferences, the policy version
    // monitor, the thread manager and the time tracker, each built on its own first use in the
    // same way. A second call returns the cached PolicyManager without touching them.
    this.policyManagerProvider = ScopedProvider.create(PolicyFactory.create(tornetroPreferencesProvider, SystemClockFactory.asFactory(), policyVersionMonitorProvider, threadManagerProvider, clientServerTimeTrackerProvider));
    this.tornetroSslConfiguratorProvider = ScopedProvider.create(TornetroSslConfiguratorFactory.asFactory());
    // HttpUtil combines the clock factory with the scoped SSL configurator assigned just above.
    this.httpUtilProvider = ScopedProvider.create(HttpUtilFactory.create(SystemClockFactory.asFactory(), tornetroSslConfiguratorProvider));
    this.sdkVersionTrackerProvider = ScopedProvider.create(SdkVersionTrackerFactory.create(sdkInfoProvider, tornetroPreferencesProvider));
    this.permissionsTesterMembersInjector = PermissionsTesterMembersInjector.newInjector(contextProvider);
    this.permissionsTesterProvider = ScopedProvider.create(PermissionsTesterFactory.newFactory(permissionsTesterMembersInjector));
    // The first argument is a no-op injector typed for StateNotifier<Void>, so nothing is injected
    // at that level. The remaining seven providers, including defaultTemplateProvider and
    // permissionsTesterProvider, must already be assigned.
    this.serviceMapManagerMembersInjector = ServiceMapMembersInjector.create(MembersInjectors.<StateNotifier<Void>>noOp(), httpUtilProvider, sdkInfoProvider, sdkVersionTrackerProvider, threadManagerProvider, defaultTemplateProvider, tornetroPreferencesProvider, permissionsTesterProvider);
    this.serviceMapManagerProvider = ScopedProvider.create(ServiceMapManagerFactory.create(serviceMapManagerMembersInjector));
    this.transmitSchedulerMembersInjector = TransmitSchedulerMembersInjector.create(sdkInfoProvider, SystemClockFactory.asFactory(), policyManagerProvider, permissionsTesterProvider);
    this.transmitSchedulerProvider = ScopedProvider.create(TransmitSchedulerFactory.create(transmitSchedulerMembersInjector));
    // SpotConstantsLoader needs eight providers, among them serviceMapManagerProvider and
    // transmitSchedulerProvider, so it cannot move above either one.
    this.spotConstantsLoaderMembersInjector = SpotConstantsLoaderMembersInjector.create(contextProvider, packageManagerProvider, sdkInfoProvider, defaultTemplateProvider, tornetroPreferencesProvider, policyManagerProvider, serviceMapManagerProvider, transmitSchedulerProvider);
    this.spotConstantsLoaderProvider = ScopedProvider.create(SpotConstantsLoaderFactory.create(spotConstantsLoaderMembersInjector));
    // As with ServiceMapManager, a no-op injector typed for ActionTable is passed for the
    // ActionTable level. Only SDK info is injected into ActionReportTable.
    this.actionReportTableMembersInjector = ActionReportTableMembersInjector.create(MembersInjectors.<ActionTable>noOp(), sdkInfoProvider);
    this.actionReportTableProvider = ScopedProvider.create(ActionReportTableFactory.create(actionReportTableMembersInjector));
    this.errorsTableProvider = ScopedProvider.create(ErrorsTableFactory.create(MembersInjectors.<ErrorsTable>noOp()));
    // LastServeTimeTableFactory.create() takes no providers. The table is shared by the database
    // initializer and, later, by the Fetcher.
    this.lastServeTimeTableProvider = ScopedProvider.create(LastServeTimeTableFactory.create());
    // The database initializer is built from builder.cacheStorageModule, defaulted by build() when
    // unset, and from the three table providers. All three tables must therefore be assigned
    // first.
    this.databaseInitializerProvider = ScopedProvider.create(CacheStorageFactory.create(builder.cacheStorageModule, contextProvider, actionReportTableProvider, errorsTableProvider, lastServeTimeTableProvider));
    this.errorRecorderProvider = ScopedProvider.create(ErrorRecorderFactory.create(errorsTableProvider, threadManagerProvider, SystemClockFactory.asFactory()));
    // FileLogger depends on ErrorRecorder, which in turn depends on the errors table, so these
    // three assignments stay in this order.
    this.fileLoggerProvider = ScopedProvider.create(FileLoggerFactory.create(threadManagerProvider, SystemClockFactory.asFactory(), errorRecorderProvider, contextProvider));
    this.versionTrackerProvider = ScopedProvider.create(VersionTrackerFactory.create(packageManagerProvider, contextProvider, tornetroPreferencesProvider));
    this.gcmRegistrationStoreProvider = ScopedProvider.create(GcmRegistrationStoreFactory.create(tornetroPreferencesProvider));
    // ReportSubmitter takes a no-op injector and fourteen providers, among them
    // serviceMapManagerProvider, httpUtilProvider and clientServerTimeTrackerProvider, all
    // assigned above. Report collectors further down depend on it.
    this.reportSubmitterProvider = ScopedProvider.create(ReportSubmitterFactory.create(MembersInjectors.<ReportSubmitter>noOp(), fileLoggerProvider, actionReportTableProvider, installIdProviderProvider, deviceInfoProvider, sdkInfoProvider, valueStoreProvider, versionTrackerProvider, SystemClockFactory.asFactory(), threadManagerProvider, serviceMapManagerProvider, gcmRegistrationStoreProvider, httpUtilProvider, tornetroPreferencesProvider, clientServerTimeTrackerProvider));
    // Telephony, Wi-Fi and connectivity managers come from androidModule and feed only the
    // NetworkMonitor wiring below.
    this.telephonyManagerProvider = ScopedProvider.create(TelephonyManagerFactory.create(builder.androidModule));
    this.wifiManagerProvider = ScopedProvider.create(WifiManagerFactory.create(builder.androidModule));
    this.connectivityManagerProvider = ScopedProvider.create(ConnectivityManagerFactory.create(builder.androidModule));
    // NetworkScoreParams is injected only with policyManagerProvider. NetworkMonitor and SdkCore
    // both read it.
    this.networkScoreParamsMembersInjector = NetworkScoreParamsInjector.create(policyManagerProvider);
    this.networkScoreParamsProvider = ScopedProvider.create(NetworkScoreParamsFactory.create(networkScoreParamsMembersInjector));
    // NetworkMonitor needs the three system-service providers, the permissions tester, network
    // score params, device info and SDK info, all assigned above.
    this.networkMonitorMembersInjector = NetworkMonitorInjector.create(telephonyManagerProvider, wifiManagerProvider, connectivityManagerProvider, permissionsTesterProvider, networkScoreParamsProvider, deviceInfoProvider, sdkInfoProvider);
    this.networkMonitorProvider = ScopedProvider.create(NetworkMonitorFactory.create(networkMonitorMembersInjector));
    // DsrPrefs gets a no-op injector and the context. SensorResults, SensorSampler and
    // DeviceReportCollector all share this one scoped instance.
    this.dsrPrefsProvider = ScopedProvider.create(DsrPrefsFactory.create(MembersInjectors.<DsrPrefs>noOp(), contextProvider));
    this.sensorResultsMembersInjector = SensorResultsMembersInjector.create(dsrPrefsProvider);
    this.sensorResultsProvider = ScopedProvider.create(SensorResultsFactory.create(sensorResultsMembersInjector));
    this.sensorManagerProvider = ScopedProvider.create(SensorManagerFactory.create(builder.androidModule));
    // SensorSampler needs sensorResultsProvider and sensorManagerProvider, so it comes after both.
    this.sensorSamplerMembersInjector = SensorSamplerMembersInjector.create(sensorResultsProvider, sensorManagerProvider, deviceInfoProvider, SystemClockFactory.asFactory(), dsrPrefsProvider);
    this.sensorSamplerProvider = ScopedProvider.create(SensorSamplerFactory.create(sensorSamplerMembersInjector));
    // DeviceReportCollector is filled through ConfigMembersInjector with eleven providers,
    // including reportSubmitterProvider, sensorSamplerProvider and networkMonitorProvider. It must
    // therefore follow all three.
    this.deviceReportCollectorMembersInjector = ConfigMembersInjector.create(reportSubmitterProvider, sensorResultsProvider, deviceInfoProvider, sensorSamplerProvider, dsrPrefsProvider, SystemClockFactory.asFactory(), powerManagerProvider, policyManagerProvider, permissionsTesterProvider, contextProvider, networkMonitorProvider);
    this.deviceReportCollectorProvider = ScopedProvider.create(DeviceReportCollectorFactory.create(deviceReportCollectorMembersInjector));
    // UsageReporter takes deviceReportCollectorProvider, the last input to be assigned before it.
    this.usageReporterMembersInjector = UsageReporterMembersInjector.create(reportSubmitterProvider, networkMonitorProvider, SystemClockFactory.asFactory(), deviceInfoProvider, deviceReportCollectorProvider);
    this.usageReporterProvider = ScopedProvider.create(UsageReporterFactory.create(usageReporterMembersInjector));
    // ReportsTransmitter's factory takes its five providers directly and has no separate members
    // injector.
    this.reportsTransmitterProvider = ScopedProvider.create(ReportsTransmitterFactory.create(contextProvider, tornetroPreferencesProvider, SystemClockFactory.asFactory(), policyManagerProvider, sdkInfoProvider));
    // Logger writes through fileLoggerProvider. LogConfigurator then takes loggerProvider, so
    // these four lines keep their order.
    this.loggerMembersInjector = LoggerMembersInjector.create(fileLoggerProvider, SystemClockFactory.asFactory());
    this.loggerProvider = ScopedProvider.create(LoggerFactory.create(loggerMembersInjector));
    this.logConfiguratorMembersInjector = LogConfiguratorMembersInjector.create(SystemClockFactory.asFactory(), policyManagerProvider, loggerProvider);
    this.logConfiguratorProvider = ScopedProvider.create(LogConfiguratorFactory.create(logConfiguratorMembersInjector));
    // SdkCore's injector gathers fifteen providers, from the spot-constants loader through the
    // time tracker. This is why SdkCore is assigned near the end of initialize, after every one of
    // them.
    this.sdkCoreMembersInjector = SdkCoreMembersInjector.create(spotConstantsLoaderProvider, serviceMapManagerProvider, databaseInitializerProvider, valueStoreProvider, usageReporterProvider, threadManagerProvider, sdkInfoProvider, networkScoreParamsProvider, policyManagerProvider, deviceInfoProvider, defaultTemplateProvider, reportsTransmitterProvider, transmitSchedulerProvider, logConfiguratorProvider, clientServerTimeTrackerProvider);
    this.sdkCoreProvider = ScopedProvider.create(SdkCoreFactory.create(sdkCoreMembersInjector));
    // ErrorReporter shares errorsTableProvider with ErrorRecorder. The factory therefore reads
    // from the same scoped table instance that errors are recorded into.
    this.errorReporterProvider = ScopedProvider.create(ErrorReporterFactory.create(MembersInjectors.<ErrorReporter>noOp(), errorsTableProvider, SystemClockFactory.asFactory(), fileLoggerProvider, installIdProviderProvider, deviceInfoProvider, sdkInfoProvider, valueStoreProvider, versionTrackerProvider, serviceMapManagerProvider, httpUtilProvider, gcmRegistrationStoreProvider, clientServerTimeTrackerProvider));
    // DebugLogReporter reads logConfiguratorProvider and fileLoggerProvider, both assigned above.
    this.debugLogReporterProvider = ScopedProvider.create(DebugLogReporterFactory.create(MembersInjectors.<DebugLogReporter>noOp(), logConfiguratorProvider, fileLoggerProvider, serviceMapManagerProvider, httpUtilProvider));
    // CatalogItemUrlModifier is built before the prefetch catalog and the cache manager because
    // both receive this scoped provider.
    this.catalogItemUrlModifierMembersInjector = CatalogItemUrlModifierMembersInjector.create(policyManagerProvider, sdkInfoProvider);
    this.catalogItemUrlModifierProvider = ScopedProvider.create(CatalogItemUrlModifierFactory.create(catalogItemUrlModifierMembersInjector));
    // PrefetchCatalog is filled through CatalogMembersInjector. It needs networkMonitorProvider
    // and catalogItemUrlModifierProvider.
    this.prefetchCatalogMembersInjector = CatalogMembersInjector.create(networkMonitorProvider, policyManagerProvider, SystemClockFactory.asFactory(), tornetroPreferencesProvider, catalogItemUrlModifierProvider);
    this.prefetchCatalogProvider = ScopedProvider.create(CatalogFactory.create(prefetchCatalogMembersInjector));
    // CacheManager needs prefetchCatalogProvider, so it follows the catalog. The Fetcher,
    // ResourceFetcher, HlsDownloader and proxy types later share this cache manager.
    this.cacheManagerMembersInjector = CacheManagerMembersInjector.create(contextProvider, versionTrackerProvider, catalogItemUrlModifierProvider, SystemClockFactory.asFactory(), policyManagerProvider, prefetchCatalogProvider);
    this.cacheManagerProvider = ScopedProvider.create(CacheManagerFactory.create(cacheManagerMembersInjector));
    // Fetcher reuses lastServeTimeTableProvider, the same scoped table handed to the database
    // initializer.
    this.fetcherProvider = ScopedProvider.create(FetcherFactory.create(threadManagerProvider, cacheManagerProvider, SystemClockFactory.asFactory(), lastServeTimeTableProvider));
    // ResourceFetcher is filled through FetchMembersInjector. FetchPlaylistFactory.create() is
    // passed directly, without a field or ScopedProvider wrap.
    this.resourceFetcherMembersInjector = FetchMembersInjector.create(httpUtilProvider, cacheManagerProvider, fetcherProvider, FetchPlaylistFactory.create(), policyManagerProvider, SystemClockFactory.asFactory());
    this.resourceFetcherProvider = ScopedProvider.create(ResourceFetcherFactory.create(resourceFetcherMembersInjector));
    // PolicyFetcher's nine inputs include serviceMapManagerProvider, policyManagerProvider and
    // networkMonitorProvider.
    this.policyFetcherMembersInjector = PolicyFetcherMembersInjector.create(serviceMapManagerProvider, httpUtilProvider, policyManagerProvider, networkScoreParamsProvider, networkMonitorProvider, tornetroPreferencesProvider, SystemClockFactory.asFactory(), sdkInfoProvider, clientServerTimeTrackerProvider);
    this.policyFetcherProvider = ScopedProvider.create(PolicyFetcherFactory.create(policyFetcherMembersInjector));
    // HlsEntryModifier is scoped, so HlsDownloader and ReporterMain receive the same modifier
    // instance.
    this.hlsEntryModifierProvider = ScopedProvider.create(HlsEntryModifierFactory.asFactory());
    this.hlsDownloaderMembersInjector = HlsDownloaderMembersInjector.create(cacheManagerProvider, resourceFetcherProvider, prefetchCatalogProvider, hlsEntryModifierProvider);
    // HlsDownloaderFactory's result is stored as is, without ScopedProvider, matching the unscoped
    // field above.
    this.hlsDownloaderProvider = HlsDownloaderFactory.create(hlsDownloaderMembersInjector);
    this.fetchStatsReporterMembersInjector = FetchStatsReporterMembersInjector.create(reportSubmitterProvider, networkMonitorProvider, SystemClockFactory.asFactory());
    this.fetchStatsReporterProvider = ScopedProvider.create(FetchStatsReporterFactory.create(fetchStatsReporterMembersInjector));
    // Only the injector is assigned here. initializeSecondary builds the matching provider first
    // thing, so the constructor must call initialize before it.
    this.powerSaveCheckerMembersInjector = PowerSaveCheckerMembersInjector.create(powerManagerProvider, deviceInfoProvider);
  }

  /**
   * Completes the graph and reads many providers assigned in initialize, so it must run after
   * initialize. It follows the same rule as initialize: each line may use only fields assigned
   * above it in either method.
   */
  private void initializeSecondary(final Builder builder) {  
    this.powerSaveCheckerProvider = ScopedProvider.create(PowerSaveCheckerFactory.create(powerSaveCheckerMembersInjector));
    this.downloadStatsMembersInjector = DownloadStatsMembersInjector.create(SystemClockFactory.asFactory(), deviceInfoProvider, tornetroPreferencesProvider, sdkInfoProvider, powerSaveCheckerProvider);
    // DownloadStats is left unscoped, so this component does not cache it. Its injector uses
    // powerSaveCheckerProvider, assigned on the previous line.
    this.downloadStatsProvider = DownloadStatsFactory.create(downloadStatsMembersInjector);
    // PrefetcherRetries takes preferences and the policy version monitor. Both Prefetcher and
    // GcmPrefetcher receive this scoped provider.
    this.prefetcherRetriesMembersInjector = PrefetcherRetriesMembersInjector.create(tornetroPreferencesProvider, policyVersionMonitorProvider);
    this.prefetcherRetriesProvider = ScopedProvider.create(PrefetcherRetriesFactory.create(prefetcherRetriesMembersInjector));
    this.patchPayloadFactoryProvider = ScopedProvider.create(PatchPayloadFactoryProvider.asFactory());
    // DownloadFailureTracker takes its five providers directly and must follow
    // powerSaveCheckerProvider and prefetchCatalogProvider.
    this.downloadFailureTrackerProvider = ScopedProvider.create(DownloadFailureTrackerFactory.create(contextProvider, SystemClockFactory.asFactory(), prefetchCatalogProvider, tornetroPreferencesProvider, powerSaveCheckerProvider));
    // Prefetcher's injector takes twenty-six providers, so nearly the whole graph has to be
    // assigned before this point. Among them are the unscoped hlsDownloaderProvider and
    // downloadStatsProvider, which means any instance it draws from those two is not cached here.
    this.prefetcherMembersInjector = PrefetcherMembersInjector.create(resourceFetcherProvider, prefetchCatalogProvider, policyFetcherProvider, tornetroPreferencesProvider, hlsDownloaderProvider, threadManagerProvider, fetchStatsReporterProvider, deviceReportCollectorProvider, networkMonitorProvider, downloadStatsProvider, policyManagerProvider, cacheManagerProvider, powerManagerProvider, deviceInfoProvider, permissionsTesterProvider, SystemClockFactory.asFactory(), serviceMapManagerProvider, httpUtilProvider, policyVersionMonitorProvider, prefetcherRetriesProvider, contextProvider, fetcherProvider, patchPayloadFactoryProvider, downloadFailureTrackerProvider, powerSaveCheckerProvider, clientServerTimeTrackerProvider);
    this.prefetcherProvider = ScopedProvider.create(PrefetcherFactory.create(prefetcherMembersInjector));
    // ProxyController depends only on the resource fetcher and the cache manager.
    this.proxyControllerMembersInjector = ProxyControllerMembersInjector.create(resourceFetcherProvider, cacheManagerProvider);
    this.proxyControllerProvider = ScopedProvider.create(ProxyControllerFactory.create(proxyControllerMembersInjector));
    // A no-op injector typed for the platform WebViewClient is passed for that level, and only the
    // three SDK providers are injected. The resulting provider is left unscoped.
    this.proxyWebViewClientMembersInjector = ProxyWebViewClientMembersInjector.create(MembersInjectors.<WebViewClient>noOp(), resourceFetcherProvider, proxyControllerProvider, cacheManagerProvider);
    this.proxyWebViewClientProvider = ProxyWebViewClientFactory.create(proxyWebViewClientMembersInjector);
    // WebViewConverter is scoped, yet it holds the unscoped proxyWebViewClientProvider.
    this.webViewConverterMembersInjector = WebViewConverterMembersInjector.create(proxyWebViewClientProvider);
    this.webViewConverterProvider = ScopedProvider.create(WebViewConverterFactory.create(webViewConverterMembersInjector));
    this.googlePlayServicesCheckerMembersInjector = GooglePlayServicesCheckerMembersInjector.create(contextProvider);
    this.googlePlayServicesCheckerProvider = ScopedProvider.create(GooglePlayServicesCheckerFactory.create(googlePlayServicesCheckerMembersInjector));
    // GcmRegistrar is filled through GcmServiceMembersInjector with twelve providers. It needs
    // googlePlayServicesCheckerProvider from the line above.
    this.gcmRegistrarMembersInjector = GcmServiceMembersInjector.create(contextProvider, tornetroPreferencesProvider, googlePlayServicesCheckerProvider, versionTrackerProvider, serviceMapManagerProvider, httpUtilProvider, threadManagerProvider, installIdProviderProvider, valueStoreProvider, gcmRegistrationStoreProvider, reportSubmitterProvider, SystemClockFactory.asFactory());
    this.gcmRegistrarProvider = ScopedProvider.create(GcmRegistrarFactory.create(gcmRegistrarMembersInjector));
    // ViewerTabKeeper needs webViewConverterProvider, so it comes after the proxy and converter
    // wiring.
    this.viewerTabKeeperMembersInjector = ViewerTabKeeperMembersInjector.create(contextProvider, webViewConverterProvider);
    this.viewerTabKeeperProvider = ScopedProvider.create(ViewerTabKeeperFactory.create(viewerTabKeeperMembersInjector));
    this.jpegEntryModifierMembersInjector = JpegEntryModifierMembersInjector.create(deviceInfoProvider);
    this.jpegEntryModifierProvider = ScopedProvider.create(JpegEntryModifierFactory.create(jpegEntryModifierMembersInjector));
    this.preloaderMembersInjector = PreloaderMembersInjector.create(policyManagerProvider, clientServerTimeTrackerProvider);
    this.preloaderProvider = ScopedProvider.create(PreloaderFactory.create(preloaderMembersInjector));
    // ReporterMain's injector takes SdkCore's members injector itself, not sdkCoreProvider,
    // together with nineteen providers. One of them is an entry-modifier factory passed without a
    // field or ScopedProvider wrap. The injector needs prefetcherProvider, gcmRegistrarProvider,
    // viewerTabKeeperProvider and preloaderProvider, so it comes after all of them.
    this.reporterMainMembersInjector = ReporterMainMembersInjector.create(sdkCoreMembersInjector, cacheManagerProvider, catalogItemUrlModifierProvider, resourceFetcherProvider, prefetcherProvider, proxyControllerProvider, webViewConverterProvider, gcmRegistrarProvider, viewerTabKeeperProvider, hlsEntryModifierProvider, jpegEntryModifierProvider, OoyalaAuthEntryModifierFactory.asFactory(), policyManagerProvider, sensorSamplerProvider, prefetchCatalogProvider, deviceReportCollectorProvider, fetcherProvider, sdkInfoProvider, permissionsTesterProvider, preloaderProvider);
    this.reporterMainProvider = ScopedProvider.create(ReporterMainFactory.create(reporterMainMembersInjector));
    // GcmPrefetcher is assigned last because it needs prefetcherProvider and
    // prefetcherRetriesProvider.
    this.gcmPrefetcherMembersInjector = GcmPrefetcherMembersInjector.create(prefetcherProvider, policyVersionMonitorProvider, policyManagerProvider, prefetcherRetriesProvider);
    this.gcmPrefetcherProvider = ScopedProvider.create(GcmPrefetcherFactory.create(gcmPrefetcherMembersInjector));
  }

  /**
   * Each getter returns the instance held by its provider. With a ScopedProvider the first call
   * builds that instance, along with any dependencies not yet built, and later calls return the
   * same object.
   */
  @Override
  public SdkCore getSdkCore() {  
    // A first call builds SdkCore and, through its injector, the fifteen providers it was wired
    // with, unless they have already been built by another getter.
    return sdkCoreProvider.get();
  }

  @Override
  public ThreadManager getThreadManager() {  
    return threadManagerProvider.get();
  }

  @Override
  public ServiceMapManager getServiceMapManager() {  
    return serviceMapManagerProvider.get();
  }

  @Override
  public ErrorReporter getErrorReporter() {  
    return errorReporterProvider.get();
  }

  @Override
  public DebugLogReporter getDebugLogReporter() {  
    return debugLogReporterProvider.get();
  }

  @Override
  public DeviceReportCollector getDeviceReportCollector() {  
    return deviceReportCollectorProvider.get();
  }

  @Override
  public ClientServerTimeTracker getClientServerTimeTracker() {  
    return clientServerTimeTrackerProvider.get();
  }

  @Override
  public HttpUtil getHttpUtil() {  
    return httpUtilProvider.get();
  }

  @Override
  public TornetroPreferences getTornetroPreferences() {  
    return tornetroPreferencesProvider.get();
  }

  /**
   * The first call builds ReporterMain, which through its injector reaches the prefetch, cache,
   * proxy, viewer and GCM parts of the graph.
   */
  @Override
  public ReporterMain getReporterMain() {  
    return reporterMainProvider.get();
  }

  @Override
  public GcmRegistrar getGcmRegistrar() {  
    return gcmRegistrarProvider.get();
  }

  @Override
  public GcmRegistrationStore getGcmRegistrationStore() {  
    return gcmRegistrationStoreProvider.get();
  }

  @Override
  public PatchPayloadFactory getPatchPayloadFactory() {  
    return patchPayloadFactoryProvider.get();
  }

  @Override
  public PolicyFetcher getPolicyFetcher() {  
    return policyFetcherProvider.get();
  }

  @Override
  public PolicyManager getPolicyManager() {  
    return policyManagerProvider.get();
  }

  @Override
  public PrefetchCatalog getPrefetchCatalog() {  
    return prefetchCatalogProvider.get();
  }

  /**
   * The first call builds Prefetcher, which draws on most of the graph through its twenty-six
   * providers.
   */
  @Override
  public Prefetcher getPrefetcher() {  
    return prefetcherProvider.get();
  }

  @Override
  public ResourceFetcher getResourceFetcher() {  
    return resourceFetcherProvider.get();
  }

  @Override
  public Fetcher getFetcher() {  
    return fetcherProvider.get();
  }

  /**
   * No field backs this. Each call asks SleeperFactory's shared instance, so whether the same
   * Sleeper comes back depends on that factory.
   */
  @Override
  public Sleeper getSleeper() {  
    return SleeperFactory.getInstance().get();
  }

  @Override
  public GcmPrefetcher getGcmPrefetcher() {  
    return gcmPrefetcherProvider.get();
  }

  @Override
  public ReportSubmitter getReportSubmitter() {  
    return reportSubmitterProvider.get();
  }

  @Override
  public SystemClock getSystemClock() {  
    // Like getSleeper, this reads from SystemClockFactory.asFactory() on each call rather than
    // from a field. It is the same factory every clock-dependent provider above was given.
    return SystemClockFactory.asFactory().get();
  }

  /**
   * Collects the modules for one component. Only androidModule has a setter; the other two modules
   * are filled in by build().
   */
  public static final class Builder {
    private SystemServicesModule androidModule;
    private ConfigModule configModule;
    private CacheStorageModule cacheStorageModule;
  
    private Builder() {  
    }
  
    /**
     * Each call creates a new SdkComponent, and so a separate set of scoped instances. On a second
     * build the config and cache-storage modules created by the first call are reused, because
     * build() stores them in this Builder.
     */
    public SdkFullComponent build() {  
      // The system-service module is required because Context and every Android manager provider
      // read it.
      if (androidModule == null) {
        throw new IllegalStateException("androidModule must be set");
      }
      // An unset config module is replaced by a default-constructed one, which then feeds
      // valueStoreProvider.
      if (configModule == null) {
        this.configModule = new ConfigModule();
      }
      // An unset cache-storage module is replaced by a default-constructed one, which then feeds
      // the database initializer.
      if (cacheStorageModule == null) {
        this.cacheStorageModule = new CacheStorageModule();
      }
      return new SdkComponent(this);
    }
  
    /**
     * A null module fails at once with NullPointerException rather than later in build(). A later
     * call replaces an earlier module, and the method returns this so calls can be chained.
     */
    public Builder systemServicesModule(SystemServicesModule androidModule) {  
      if (androidModule == null) {
        throw new NullPointerException("androidModule");
      }
      this.androidModule = androidModule;
      return this;
    }
  }
}
