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
import net.tornetro.sdk.viewer.ProxyWebViewClient_Factory;
import net.tornetro.sdk.viewer.ProxyWebViewClient_MembersInjector;
import net.tornetro.sdk.viewer.ViewerTabKeeper;
import net.tornetro.sdk.viewer.ViewerTabKeeper_Factory;
import net.tornetro.sdk.viewer.ViewerTabKeeper_MembersInjector;
import net.tornetro.sdk.viewer.WebViewConverter;
import net.tornetro.sdk.viewer.WebViewConverter_Factory;
import net.tornetro.sdk.viewer.WebViewConverter_MembersInjector;

// Dagger component that wires up and holds the SDK's scoped providers.
public final class SdkComponent implements SdkFullComponent {
  private Provider<Context> context;
  private Provider<PackageManager> packageManager;
  private Provider<SdkInfo> sdkInfo;
  private Provider<PowerManager> powerManager;
  private MembersInjector<DeviceInfo> deviceInfoInjector;
  private Provider<DeviceInfo> deviceInfo;
  private Provider<TornetroPreferences> storage;
  private MembersInjector<InstallIdProvider> storageInjector;
  private Provider<InstallIdProvider> appConfig;
  private Provider<ValueStore> sdkConfigFactory;
  private Provider<DefaultTemplate> configManager;
  private MembersInjector<PolicyVersionMonitor> settingsInjector;
  private Provider<PolicyVersionMonitor> settingsStore;
  private Provider<net.tornetro.sdk.utils.threads.ThreadManager> payloadCache;
  private MembersInjector<ClientServerTimeTracker> deviceConfigInjector;
  private Provider<ClientServerTimeTracker> deviceConfig;
  private Provider<PolicyManager> serverConfig;
  private Provider<net.tornetro.sdk.utils.TornetroSslConfigurator> threadPool;
  private Provider<HttpUtil> applicationState;
  private Provider<SdkVersionTracker> lockProvider;
  private MembersInjector<net.tornetro.sdk.utils.PermissionsTester> networkInjector;
  private Provider<net.tornetro.sdk.utils.PermissionsTester> networkHelper;
  private MembersInjector<ServiceMapManager> sessionInjector;
  private Provider<ServiceMapManager> sessionManager;
  private MembersInjector<TransmitScheduler> connectionInjector;
  private Provider<TransmitScheduler> connection;
  private MembersInjector<SpotConstantsLoader> clientInjector;
  private Provider<SpotConstantsLoader> client;
  private MembersInjector<ActionReportTable> reportInjector;
  private Provider<ActionReportTable> reportSender;
  private Provider<ErrorsTable> reportQueueProvider;
  private Provider<LastServeTimeTable> fetchHelper;
  private Provider<DatabaseInitializer> eventDispatcher;
  private Provider<ErrorRecorder> reportBuilder;
  private Provider<FileLogger> eventStore;
  private Provider<VersionTracker> idGenerator;
  private Provider<GcmRegistrationStore> localStore;
  private Provider<ReportSubmitter> reportManager;
  private Provider<TelephonyManager> telephonyManager;
  private Provider<WifiManager> wifiManager;
  private Provider<ConnectivityManager> connectivityManager;
  private MembersInjector<NetworkScoreParams> requestInjector;
  private Provider<NetworkScoreParams> networkScoreParamsProvider;
  private MembersInjector<NetworkMonitor> uploaderInjector;
  private Provider<NetworkMonitor> uploader;
  private Provider<DsrPrefs> configStore;
  private MembersInjector<SensorResults> configInjector;
  private Provider<SensorResults> configProvider;
  private Provider<SensorManager> sensorManager;
  private MembersInjector<SensorSampler> locationInjector;
  private Provider<SensorSampler> locationProvider;
  private MembersInjector<DeviceReportCollector> sessionConfigInjector;
  private Provider<DeviceReportCollector> sessionConfig;
  private MembersInjector<UsageReporter> pollInjector;
  private Provider<UsageReporter> pollScheduler;
  private Provider<ReportsTransmitter> pushProvider;
  private MembersInjector<net.tornetro.sdk.utils.Logger> loggerInjector;
  private Provider<net.tornetro.sdk.utils.Logger> loggerProvider;
  private MembersInjector<LogConfigurator> cacheInjector;
  private Provider<LogConfigurator> cacheProvider;
  private MembersInjector<SdkCore> sdkInjector;
  private Provider<SdkCore> sdkProvider;
  private Provider<net.tornetro.sdk.reports.ErrorReporter> reportQueue;
  private Provider<DebugLogReporter> reportSenderProvider;
  private MembersInjector<CatalogItemUrlModifier> trackerInjector;
  private Provider<CatalogItemUrlModifier> tracker;
  private MembersInjector<PrefetchCatalog> prefetchInjector;
  private Provider<PrefetchCatalog> prefetchQueue;
  private MembersInjector<CacheManager> eventInjector;
  private Provider<CacheManager> eventTracker;
  private Provider<Fetcher> fetchFactory;
  private MembersInjector<ResourceFetcher> fetchInjector;
  private Provider<ResourceFetcher> fetchManager;
  private MembersInjector<PolicyFetcher> serverConfigInjector;
  private Provider<PolicyFetcher> serverConfigProvider;
  private Provider<net.tornetro.sdk.cache.HlsEntryModifier> trackerFactory;
  private MembersInjector<net.tornetro.sdk.utils.hls.HlsDownloader> syncInjector;
  private Provider<net.tornetro.sdk.utils.hls.HlsDownloader> syncProvider;
  private MembersInjector<net.tornetro.sdk.prefetching.FetchStatsReporter> prefetchWorkerInjector;
  private Provider<net.tornetro.sdk.prefetching.FetchStatsReporter> prefetchWorkerProvider;
  private MembersInjector<net.tornetro.sdk.utils.PowerSaveChecker> threadInjector;
  private Provider<net.tornetro.sdk.utils.PowerSaveChecker> threadProvider;
  private MembersInjector<DownloadStats> prefetchSchedulerInjector;
  private Provider<DownloadStats> prefetchScheduler;
  private MembersInjector<PrefetcherRetries> prefetchStoreInjector;
  private Provider<PrefetcherRetries> prefetchStore;
  private Provider<PatchPayloadFactory> fetchSettings;
  private Provider<net.tornetro.sdk.prefetching.DownloadFailureTracker> prefetchFactory;
  private MembersInjector<Prefetcher> prefetchManagerInjector;
  private Provider<Prefetcher> prefetchManager;
  private MembersInjector<ProxyController> viewerInjector;
  private Provider<ProxyController> viewerTabs;
  private MembersInjector<ProxyWebViewClient> webViewClientInjector;
  private Provider<ProxyWebViewClient> webViewClientProvider;
  private MembersInjector<WebViewConverter> webViewConverterInjector;
  private Provider<WebViewConverter> webViewConverter;
  private MembersInjector<GooglePlayServicesChecker> gcmInjector;
  private Provider<GooglePlayServicesChecker> gcmProvider;
  private MembersInjector<GcmRegistrar> gcmClientInjector;
  private Provider<GcmRegistrar> gcmClient;
  private MembersInjector<ViewerTabKeeper> viewerTabKeeperInjector;
  private Provider<ViewerTabKeeper> viewerTabKeeper;
  private MembersInjector<JpegEntryModifier> actionInjector;
  private Provider<JpegEntryModifier> actionProvider;
  private MembersInjector<Preloader> dispatchInjector;
  private Provider<Preloader> dispatcher;
  private MembersInjector<ReporterMain> sdkEntryInjector;
  private Provider<ReporterMain> sdkEntry;
  private MembersInjector<GcmPrefetcher> gcmRegistrarInjector;
  private Provider<GcmPrefetcher> gcmRegistrar;

  private SdkComponent(Builder builder) {  
    assert builder != null;
    initialize(builder);
    initializeSecondary(builder);
  }

  public static Builder builder() {  
    return new Builder();
  }

  private void initialize(final Builder builder) {  
    this.context = ScopedProvider.create(ContextFactory.create(builder.androidModule));
    this.packageManager = ScopedProvider.create(PackageManagerFactory.create(builder.androidModule));
    this.sdkInfo = ScopedProvider.create(SdkInfoFactory.create());
    this.powerManager = ScopedProvider.create(PowerManagerFactory.create(builder.androidModule));
    this.deviceInfoInjector = DeviceInfoMembersInjector.create(context, powerManager);
    this.deviceInfo = ScopedProvider.create(DeviceInfoFactory.create(deviceInfoInjector));
    this.storage = ScopedProvider.create(TornetroPreferencesFactory.newFactory(MembersInjectors.<TornetroPreferences>noOp(), context));
    this.storageInjector = DeviceInfoPrefsInjector.create(deviceInfo, storage);
    this.appConfig = ScopedProvider.create(InstallIdProviderFactory.create(storageInjector));
    this.sdkConfigFactory = ScopedProvider.create(ConfigFactory.create(builder.module, context));
    this.configManager = ScopedProvider.create(DefaultTemplateFactory.newFactory(MembersInjectors.<DefaultTemplate>noOp(), appConfig, sdkConfigFactory, deviceInfo, sdkInfo));
    this.settingsInjector = PolicyVersionMonitorMembersInjector.create(storage);
    this.settingsStore = ScopedProvider.create(PolicyVersionMonitorFactory.create(settingsInjector));
    this.payloadCache = ScopedProvider.create(net.tornetro.sdk.utils.threads.ThreadManagerFactory.create(MembersInjectors.<net.tornetro.sdk.utils.threads.ThreadManager>noOp()));
    this.deviceConfigInjector = ClientServerTimeTrackerInjector.create(SystemClockFactory.asFactory(), storage);
    this.deviceConfig = ScopedProvider.create(ClientServerTimeTrackerFactory.create(deviceConfigInjector));
    this.serverConfig = ScopedProvider.create(PolicyFactory.create(storage, SystemClockFactory.asFactory(), settingsStore, payloadCache, deviceConfig));
    this.threadPool = ScopedProvider.create(net.tornetro.sdk.utils.TornetroSslConfiguratorFactory.asFactory());
    this.applicationState = ScopedProvider.create(net.tornetro.sdk.utils.HttpUtilFactory.create(SystemClockFactory.asFactory(), threadPool));
    this.lockProvider = ScopedProvider.create(SdkVersionTrackerFactory.create(sdkInfo, storage));
    this.networkInjector = PermissionsTesterMembersInjector.newInjector(context);
    this.networkHelper = ScopedProvider.create(PermissionsTesterFactory.newFactory(networkInjector));
    this.sessionInjector = ServiceMapMembersInjector.create(MembersInjectors.<StateNotifier<Void>>noOp(), applicationState, sdkInfo, lockProvider, payloadCache, configManager, storage, networkHelper);
    this.sessionManager = ScopedProvider.create(ServiceMapManagerFactory.create(sessionInjector));
    this.connectionInjector = TransmitSchedulerMembersInjector.create(sdkInfo, SystemClockFactory.asFactory(), serverConfig, networkHelper);
    this.connection = ScopedProvider.create(TransmitSchedulerFactory.create(connectionInjector));
    this.clientInjector = SpotConstantsLoaderMembersInjector.create(context, packageManager, sdkInfo, configManager, storage, serverConfig, sessionManager, connection);
    this.client = ScopedProvider.create(SpotConstantsLoaderFactory.create(clientInjector));
    this.reportInjector = ActionReportTableMembersInjector.create(MembersInjectors.<ActionTable>noOp(), sdkInfo);
    this.reportSender = ScopedProvider.create(ActionReportTableFactory.create(reportInjector));
    this.reportQueueProvider = ScopedProvider.create(ErrorsTableFactory.create(MembersInjectors.<ErrorsTable>noOp()));
    this.fetchHelper = ScopedProvider.create(LastServeTimeTableFactory.create());
    this.eventDispatcher = ScopedProvider.create(CacheStorageFactory.create(builder.apiModule, context, reportSender, reportQueueProvider, fetchHelper));
    this.reportBuilder = ScopedProvider.create(ErrorRecorderFactory.create(reportQueueProvider, payloadCache, SystemClockFactory.asFactory()));
    this.eventStore = ScopedProvider.create(FileLoggerFactory.create(payloadCache, SystemClockFactory.asFactory(), reportBuilder, context));
    this.idGenerator = ScopedProvider.create(VersionTrackerFactory.create(packageManager, context, storage));
    this.localStore = ScopedProvider.create(GcmRegistrationStoreFactory.create(storage));
    this.reportManager = ScopedProvider.create(ReportSubmitterFactory.create(MembersInjectors.<ReportSubmitter>noOp(), eventStore, reportSender, appConfig, deviceInfo, sdkInfo, sdkConfigFactory, idGenerator, SystemClockFactory.asFactory(), payloadCache, sessionManager, localStore, applicationState, storage, deviceConfig));
    this.telephonyManager = ScopedProvider.create(TelephonyManagerFactory.create(builder.androidModule));
    this.wifiManager = ScopedProvider.create(WifiManagerFactory.create(builder.androidModule));
    this.connectivityManager = ScopedProvider.create(ConnectivityManagerFactory.create(builder.androidModule));
    this.requestInjector = NetworkScoreParamsInjector.create(serverConfig);
    this.networkScoreParamsProvider = ScopedProvider.create(NetworkScoreParamsFactory.create(requestInjector));
    this.uploaderInjector = NetworkMonitorInjector.create(telephonyManager, wifiManager, connectivityManager, networkHelper, networkScoreParamsProvider, deviceInfo, sdkInfo);
    this.uploader = ScopedProvider.create(NetworkMonitorFactory.create(uploaderInjector));
    this.configStore = ScopedProvider.create(DsrPrefsFactory.create(MembersInjectors.<DsrPrefs>noOp(), context));
    this.configInjector = SensorResultsMembersInjector.create(configStore);
    this.configProvider = ScopedProvider.create(SensorResultsFactory.create(configInjector));
    this.sensorManager = ScopedProvider.create(SensorManagerFactory.create(builder.androidModule));
    this.locationInjector = SensorSamplerMembersInjector.create(configProvider, sensorManager, deviceInfo, SystemClockFactory.asFactory(), configStore);
    this.locationProvider = ScopedProvider.create(SensorSamplerFactory.create(locationInjector));
    this.sessionConfigInjector = ConfigMembersInjector.create(reportManager, configProvider, deviceInfo, locationProvider, configStore, SystemClockFactory.asFactory(), powerManager, serverConfig, networkHelper, context, uploader);
    this.sessionConfig = ScopedProvider.create(DeviceReportCollectorFactory.create(sessionConfigInjector));
    this.pollInjector = UsageReporterMembersInjector.create(reportManager, uploader, SystemClockFactory.asFactory(), deviceInfo, sessionConfig);
    this.pollScheduler = ScopedProvider.create(UsageReporterFactory.create(pollInjector));
    this.pushProvider = ScopedProvider.create(ReportsTransmitterFactory.create(context, storage, SystemClockFactory.asFactory(), serverConfig, sdkInfo));
    this.loggerInjector = LoggerMembersInjector.create(eventStore, SystemClockFactory.asFactory());
    this.loggerProvider = ScopedProvider.create(LoggerFactory.create(loggerInjector));
    this.cacheInjector = LogConfiguratorMembersInjector.create(SystemClockFactory.asFactory(), serverConfig, loggerProvider);
    this.cacheProvider = ScopedProvider.create(LogConfiguratorFactory.create(cacheInjector));
    this.sdkInjector = SdkCoreMembersInjector.create(client, sessionManager, eventDispatcher, sdkConfigFactory, pollScheduler, payloadCache, sdkInfo, networkScoreParamsProvider, serverConfig, deviceInfo, configManager, pushProvider, connection, cacheProvider, deviceConfig);
    this.sdkProvider = ScopedProvider.create(SdkCoreFactory.create(sdkInjector));
    this.reportQueue = ScopedProvider.create(ErrorReporterFactory.create(MembersInjectors.<ErrorReporter>noOp(), reportQueueProvider, SystemClockFactory.asFactory(), eventStore, appConfig, deviceInfo, sdkInfo, sdkConfigFactory, idGenerator, sessionManager, applicationState, localStore, deviceConfig));
    this.reportSenderProvider = ScopedProvider.create(DebugLogReporterFactory.create(MembersInjectors.<DebugLogReporter>noOp(), cacheProvider, eventStore, sessionManager, applicationState));
    this.trackerInjector = CatalogItemUrlModifierMembersInjector.create(serverConfig, sdkInfo);
    this.tracker = ScopedProvider.create(CatalogItemUrlModifierFactory.create(trackerInjector));
    this.prefetchInjector = CatalogMembersInjector.create(uploader, serverConfig, SystemClockFactory.asFactory(), storage, tracker);
    this.prefetchQueue = ScopedProvider.create(CatalogFactory.create(prefetchInjector));
    this.eventInjector = CacheManagerMembersInjector.create(context, idGenerator, tracker, SystemClockFactory.asFactory(), serverConfig, prefetchQueue);
    this.eventTracker = ScopedProvider.create(CacheManagerFactory.create(eventInjector));
    this.fetchFactory = ScopedProvider.create(FetcherFactory.create(payloadCache, eventTracker, SystemClockFactory.asFactory(), fetchHelper));
    this.fetchInjector = FetchMembersInjector.create(applicationState, eventTracker, fetchFactory, FetchPlaylistFactory.create(), serverConfig, SystemClockFactory.asFactory());
    this.fetchManager = ScopedProvider.create(ResourceFetcherFactory.create(fetchInjector));
    this.serverConfigInjector = PolicyFetcherMembersInjector.create(sessionManager, applicationState, serverConfig, networkScoreParamsProvider, uploader, storage, SystemClockFactory.asFactory(), sdkInfo, deviceConfig);
    this.serverConfigProvider = ScopedProvider.create(PolicyFetcherFactory.create(serverConfigInjector));
    this.trackerFactory = ScopedProvider.create(net.tornetro.sdk.cache.HlsEntryModifierFactory.asFactory());
    this.syncInjector = net.tornetro.sdk.utils.hls.HlsDownloaderMembersInjector.create(eventTracker, fetchManager, prefetchQueue, trackerFactory);
    this.syncProvider = net.tornetro.sdk.utils.hls.HlsDownloaderFactory.create(syncInjector);
    this.prefetchWorkerInjector = net.tornetro.sdk.prefetching.FetchStatsReporterMembersInjector.create(reportManager, uploader, SystemClockFactory.asFactory());
    this.prefetchWorkerProvider = ScopedProvider.create(net.tornetro.sdk.prefetching.FetchStatsReporterFactory.create(prefetchWorkerInjector));
    this.threadInjector = net.tornetro.sdk.utils.PowerSaveCheckerMembersInjector.create(powerManager, deviceInfo);
  }

  private void initializeSecondary(final Builder builder) {  
    this.threadProvider = ScopedProvider.create(net.tornetro.sdk.utils.PowerSaveCheckerFactory.create(threadInjector));
    this.prefetchSchedulerInjector = net.tornetro.sdk.prefetching.DownloadStatsMembersInjector.create(SystemClockFactory.asFactory(), deviceInfo, storage, sdkInfo, threadProvider);
    this.prefetchScheduler = net.tornetro.sdk.prefetching.DownloadStatsFactory.create(prefetchSchedulerInjector);
    this.prefetchStoreInjector = PrefetcherRetriesMembersInjector.create(storage, settingsStore);
    this.prefetchStore = ScopedProvider.create(PrefetcherRetriesFactory.create(prefetchStoreInjector));
    this.fetchSettings = ScopedProvider.create(PatchPayloadFactoryProvider.asFactory());
    this.prefetchFactory = ScopedProvider.create(net.tornetro.sdk.prefetching.DownloadFailureTrackerFactory.create(context, SystemClockFactory.asFactory(), prefetchQueue, storage, threadProvider));
    this.prefetchManagerInjector = net.tornetro.sdk.prefetching.PrefetcherMembersInjector.create(fetchManager, prefetchQueue, serverConfigProvider, storage, syncProvider, payloadCache, prefetchWorkerProvider, sessionConfig, uploader, prefetchScheduler, serverConfig, eventTracker, powerManager, deviceInfo, networkHelper, SystemClockFactory.asFactory(), sessionManager, applicationState, settingsStore, prefetchStore, context, fetchFactory, fetchSettings, prefetchFactory, threadProvider, deviceConfig);
    this.prefetchManager = ScopedProvider.create(net.tornetro.sdk.prefetching.PrefetcherFactory.create(prefetchManagerInjector));
    this.viewerInjector = net.tornetro.sdk.proxy.ProxyControllerMembersInjector.create(fetchManager, eventTracker);
    this.viewerTabs = ScopedProvider.create(net.tornetro.sdk.proxy.ProxyControllerFactory.create(viewerInjector));
    this.webViewClientInjector = ProxyWebViewClient_MembersInjector.create(MembersInjectors.<WebViewClient>noOp(), fetchManager, viewerTabs, eventTracker);
    this.webViewClientProvider = ProxyWebViewClient_Factory.create(webViewClientInjector);
    this.webViewConverterInjector = WebViewConverter_MembersInjector.create(webViewClientProvider);
    this.webViewConverter = ScopedProvider.create(WebViewConverter_Factory.create(webViewConverterInjector));
    this.gcmInjector = net.tornetro.sdk.utils.GooglePlayServicesCheckerMembersInjector.create(context);
    this.gcmProvider = ScopedProvider.create(net.tornetro.sdk.utils.GooglePlayServicesCheckerFactory.create(gcmInjector));
    this.gcmClientInjector = net.tornetro.sdk.gcm.GcmServiceMembersInjector.create(context, storage, gcmProvider, idGenerator, sessionManager, applicationState, payloadCache, appConfig, sdkConfigFactory, localStore, reportManager, SystemClockFactory.asFactory());
    this.gcmClient = ScopedProvider.create(net.tornetro.sdk.gcm.GcmRegistrarFactory.create(gcmClientInjector));
    this.viewerTabKeeperInjector = ViewerTabKeeper_MembersInjector.create(context, webViewConverter);
    this.viewerTabKeeper = ScopedProvider.create(ViewerTabKeeper_Factory.create(viewerTabKeeperInjector));
    this.actionInjector = net.tornetro.sdk.cache.JpegEntryModifierMembersInjector.create(deviceInfo);
    this.actionProvider = ScopedProvider.create(net.tornetro.sdk.cache.JpegEntryModifierFactory.create(actionInjector));
    this.dispatchInjector = net.tornetro.sdk.preload.PreloaderMembersInjector.create(serverConfig, deviceConfig);
    this.dispatcher = ScopedProvider.create(net.tornetro.sdk.preload.PreloaderFactory.create(dispatchInjector));
    this.sdkEntryInjector = ReporterMainMembersInjector.create(sdkInjector, eventTracker, tracker, fetchManager, prefetchManager, viewerTabs, webViewConverter, gcmClient, viewerTabKeeper, trackerFactory, actionProvider, net.tornetro.sdk.cache.OoyalaAuthEntryModifierFactory.asFactory(), serverConfig, locationProvider, prefetchQueue, sessionConfig, fetchFactory, sdkInfo, networkHelper, dispatcher);
    this.sdkEntry = ScopedProvider.create(ReporterMainFactory.create(sdkEntryInjector));
    this.gcmRegistrarInjector = net.tornetro.sdk.gcm.GcmPrefetcherMembersInjector.create(prefetchManager, settingsStore, serverConfig, prefetchStore);
    this.gcmRegistrar = ScopedProvider.create(net.tornetro.sdk.gcm.GcmPrefetcherFactory.create(gcmRegistrarInjector));
  }

  @Override
  public SdkCore getSdkCore() {  
    return sdkProvider.get();
  }

  @Override
  public ThreadManager getThreadManager() {  
    return payloadCache.get();
  }

  @Override
  public ServiceMapManager getServiceMapManager() {  
    return sessionManager.get();
  }

  @Override
  public ErrorReporter getErrorReporter() {  
    return reportQueue.get();
  }

  @Override
  public net.tornetro.sdk.reports.DebugLogReporter getDebugLogReporter() {  
    return reportSenderProvider.get();
  }

  @Override
  public DeviceReportCollector getDeviceReportCollector() {  
    return sessionConfig.get();
  }

  @Override
  public ClientServerTimeTracker getClientServerTimeTracker() {  
    return deviceConfig.get();
  }

  @Override
  public HttpUtil getHttpUtil() {  
    return applicationState.get();
  }

  @Override
  public TornetroPreferences getTornetroPreferences() {  
    return storage.get();
  }

  @Override
  public ReporterMain getReporterMain() {  
    return sdkEntry.get();
  }

  @Override
  public GcmRegistrar getGcmRegistrar() {  
    return gcmClient.get();
  }

  @Override
  public GcmRegistrationStore getGcmRegistrationStore() {  
    return localStore.get();
  }

  @Override
  public PatchPayloadFactory getPatchPayloadFactory() {  
    return fetchSettings.get();
  }

  @Override
  public PolicyFetcher getPolicyFetcher() {  
    return serverConfigProvider.get();
  }

  @Override
  public PolicyManager getPolicyManager() {  
    return serverConfig.get();
  }

  @Override
  public PrefetchCatalog getPrefetchCatalog() {  
    return prefetchQueue.get();
  }

  @Override
  public Prefetcher getPrefetcher() {  
    return prefetchManager.get();
  }

  @Override
  public ResourceFetcher getResourceFetcher() {  
    return fetchManager.get();
  }

  @Override
  public Fetcher getFetcher() {  
    return fetchFactory.get();
  }

  @Override
  public Sleeper getSleeper() {  
    return SleeperFactory.getInstance().get();
  }

  @Override
  public net.tornetro.sdk.gcm.GcmPrefetcher getGcmPrefetcher() {  
    return gcmRegistrar.get();
  }

  @Override
  public ReportSubmitter getReportSubmitter() {  
    return reportManager.get();
  }

  @Override
  public SystemClock getSystemClock() {  
    return SystemClockFactory.asFactory().get();
  }

  public static final class Builder {
    private net.tornetro.sdk.utils.SystemServicesModule androidModule;
    private ConfigModule module;
    private CacheStorageModule apiModule;
  
    private Builder() {  
    }
  
    public SdkFullComponent build() {  
      if (androidModule == null) {
        throw new IllegalStateException("androidModule must be set");
      }
      if (module == null) {
        this.module = new ConfigModule();
      }
      if (apiModule == null) {
        this.apiModule = new CacheStorageModule();
      }
      return new SdkComponent(this);
    }
  
    public Builder systemServicesModule(net.tornetro.sdk.utils.SystemServicesModule androidModule) {  
      if (androidModule == null) {
        throw new NullPointerException("androidModule");
      }
      this.androidModule = androidModule;
      return this;
    }
  }
}
