package net.tornetro.sdk.prefetching;

import android.content.Context;
import android.os.PowerManager;

import dagger.MembersInjector;

import javax.inject.Provider;

import net.tornetro.sdk.cache.CacheManager;
import net.tornetro.sdk.config.ClientServerTimeTracker;
import net.tornetro.sdk.config.DeviceReportCollector;
import net.tornetro.sdk.config.PolicyFetcher;
import net.tornetro.sdk.config.PolicyManager;
import net.tornetro.sdk.config.PolicyVersionMonitor;
import net.tornetro.sdk.config.ServiceMapManager;
import net.tornetro.sdk.config.patch.PatchPayloadFactory;
import net.tornetro.sdk.fetch.Fetcher;
import net.tornetro.sdk.fetch.ResourceFetcher;
import net.tornetro.sdk.network.NetworkMonitor;
import net.tornetro.sdk.utils.DeviceInfo;
import net.tornetro.sdk.utils.HttpUtil;
import net.tornetro.sdk.utils.PermissionsTester;
import net.tornetro.sdk.utils.PowerSaveChecker;
import net.tornetro.sdk.utils.SystemClock;
import net.tornetro.sdk.utils.TornetroPreferences;
import net.tornetro.sdk.utils.hls.HlsDownloader;
import net.tornetro.sdk.utils.threads.ThreadManager;

public final class PrefetcherMembersInjector implements MembersInjector<Prefetcher> {
    private final Provider<ResourceFetcher> resourceFetcherProvider;
    private final Provider<PrefetchCatalog> catalogProvider;
    private final Provider<PolicyFetcher> policyFetcherProvider;
    private final Provider<TornetroPreferences> preferencesProvider;
    private final Provider<HlsDownloader> hlsDownloaderProvider;
    private final Provider<ThreadManager> threadManagerProvider;
    private final Provider<FetchStatsReporter> fetchStatsReporterProvider;
    private final Provider<DeviceReportCollector> deviceReportCollectorProvider;
    private final Provider<NetworkMonitor> networkMonitorProvider;
    private final Provider<DownloadStats> downloadStatsProvider;
    private final Provider<PolicyManager> policyManagerProvider;
    private final Provider<CacheManager> cacheManagerProvider;
    private final Provider<PowerManager> powerManagerProvider;
    private final Provider<DeviceInfo> deviceInfoProvider;
    private final Provider<PermissionsTester> permissionsTesterProvider;
    private final Provider<SystemClock> clockProvider;
    private final Provider<ServiceMapManager> serviceMapManagerProvider;
    private final Provider<HttpUtil> httpUtilProvider;
    private final Provider<PolicyVersionMonitor> versionMonitorProvider;
    private final Provider<PrefetcherRetries> retriesProvider;
    private final Provider<Context> contextProvider;
    private final Provider<Fetcher> fetcherProvider;
    private final Provider<PatchPayloadFactory> patchPayloadFactoryProvider;
    private final Provider<DownloadFailureTracker> failureTrackerProvider;
    private final Provider<PowerSaveChecker> powerSaveCheckerProvider;
    private final Provider<ClientServerTimeTracker> timeTrackerProvider;

    public PrefetcherMembersInjector(
            Provider<ResourceFetcher> resourceFetcherProvider,
            Provider<PrefetchCatalog> catalogProvider,
            Provider<PolicyFetcher> policyFetcherProvider,
            Provider<TornetroPreferences> preferencesProvider,
            Provider<HlsDownloader> hlsDownloaderProvider,
            Provider<ThreadManager> threadManagerProvider,
            Provider<FetchStatsReporter> fetchStatsReporterProvider,
            Provider<DeviceReportCollector> deviceReportCollectorProvider,
            Provider<NetworkMonitor> networkMonitorProvider,
            Provider<DownloadStats> downloadStatsProvider,
            Provider<PolicyManager> policyManagerProvider,
            Provider<CacheManager> cacheManagerProvider,
            Provider<PowerManager> powerManagerProvider,
            Provider<DeviceInfo> deviceInfoProvider,
            Provider<PermissionsTester> permissionsTesterProvider,
            Provider<SystemClock> clockProvider,
            Provider<ServiceMapManager> serviceMapManagerProvider,
            Provider<HttpUtil> httpUtilProvider,
            Provider<PolicyVersionMonitor> versionMonitorProvider,
            Provider<PrefetcherRetries> retriesProvider,
            Provider<Context> contextProvider,
            Provider<Fetcher> fetcherProvider,
            Provider<PatchPayloadFactory> patchPayloadFactoryProvider,
            Provider<DownloadFailureTracker> failureTrackerProvider,
            Provider<PowerSaveChecker> powerSaveCheckerProvider,
            Provider<ClientServerTimeTracker> timeTrackerProvider) {
        assert resourceFetcherProvider != null;
        this.resourceFetcherProvider = resourceFetcherProvider;
        assert catalogProvider != null;
        this.catalogProvider = catalogProvider;
        assert policyFetcherProvider != null;
        this.policyFetcherProvider = policyFetcherProvider;
        assert preferencesProvider != null;
        this.preferencesProvider = preferencesProvider;
        assert hlsDownloaderProvider != null;
        this.hlsDownloaderProvider = hlsDownloaderProvider;
        assert threadManagerProvider != null;
        this.threadManagerProvider = threadManagerProvider;
        assert fetchStatsReporterProvider != null;
        this.fetchStatsReporterProvider = fetchStatsReporterProvider;
        assert deviceReportCollectorProvider != null;
        this.deviceReportCollectorProvider = deviceReportCollectorProvider;
        assert networkMonitorProvider != null;
        this.networkMonitorProvider = networkMonitorProvider;
        assert downloadStatsProvider != null;
        this.downloadStatsProvider = downloadStatsProvider;
        assert policyManagerProvider != null;
        this.policyManagerProvider = policyManagerProvider;
        assert cacheManagerProvider != null;
        this.cacheManagerProvider = cacheManagerProvider;
        assert powerManagerProvider != null;
        this.powerManagerProvider = powerManagerProvider;
        assert deviceInfoProvider != null;
        this.deviceInfoProvider = deviceInfoProvider;
        assert permissionsTesterProvider != null;
        this.permissionsTesterProvider = permissionsTesterProvider;
        assert clockProvider != null;
        this.clockProvider = clockProvider;
        assert serviceMapManagerProvider != null;
        this.serviceMapManagerProvider = serviceMapManagerProvider;
        assert httpUtilProvider != null;
        this.httpUtilProvider = httpUtilProvider;
        assert versionMonitorProvider != null;
        this.versionMonitorProvider = versionMonitorProvider;
        assert retriesProvider != null;
        this.retriesProvider = retriesProvider;
        assert contextProvider != null;
        this.contextProvider = contextProvider;
        assert fetcherProvider != null;
        this.fetcherProvider = fetcherProvider;
        assert patchPayloadFactoryProvider != null;
        this.patchPayloadFactoryProvider = patchPayloadFactoryProvider;
        assert failureTrackerProvider != null;
        this.failureTrackerProvider = failureTrackerProvider;
        assert powerSaveCheckerProvider != null;
        this.powerSaveCheckerProvider = powerSaveCheckerProvider;
        assert timeTrackerProvider != null;
        this.timeTrackerProvider = timeTrackerProvider;
    }

    @Override
    public void injectMembers(Prefetcher instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        instance.resourceFetcher = resourceFetcherProvider.get();
        instance.catalog = catalogProvider.get();
        instance.policyFetcher = policyFetcherProvider.get();
        instance.preferences = preferencesProvider.get();
        instance.hlsDownloaderProvider = hlsDownloaderProvider;
        instance.threadManager = threadManagerProvider.get();
        instance.fetchStatsReporter = fetchStatsReporterProvider.get();
        instance.deviceReportCollector = deviceReportCollectorProvider.get();
        instance.networkMonitor = networkMonitorProvider.get();
        instance.downloadStats = downloadStatsProvider.get();
        instance.policyManager = policyManagerProvider.get();
        instance.cacheManager = cacheManagerProvider.get();
        instance.powerManager = powerManagerProvider.get();
        instance.deviceInfo = deviceInfoProvider.get();
        instance.permissionsTester = permissionsTesterProvider.get();
        instance.clock = clockProvider.get();
        instance.serviceMapManager = serviceMapManagerProvider.get();
        instance.httpUtil = httpUtilProvider.get();
        instance.versionMonitor = versionMonitorProvider.get();
        instance.retries = retriesProvider.get();
        instance.context = contextProvider.get();
        instance.fetcher = fetcherProvider.get();
        instance.patchPayloadFactory = patchPayloadFactoryProvider.get();
        instance.failureTracker = failureTrackerProvider.get();
        instance.powerSaveChecker = powerSaveCheckerProvider.get();
        instance.timeTracker = timeTrackerProvider.get();
    }

    public static MembersInjector<Prefetcher> create(
            Provider<ResourceFetcher> resourceFetcherProvider,
            Provider<PrefetchCatalog> catalogProvider,
            Provider<PolicyFetcher> policyFetcherProvider,
            Provider<TornetroPreferences> preferencesProvider,
            Provider<HlsDownloader> hlsDownloaderProvider,
            Provider<ThreadManager> threadManagerProvider,
            Provider<FetchStatsReporter> fetchStatsReporterProvider,
            Provider<DeviceReportCollector> deviceReportCollectorProvider,
            Provider<NetworkMonitor> networkMonitorProvider,
            Provider<DownloadStats> downloadStatsProvider,
            Provider<PolicyManager> policyManagerProvider,
            Provider<CacheManager> cacheManagerProvider,
            Provider<PowerManager> powerManagerProvider,
            Provider<DeviceInfo> deviceInfoProvider,
            Provider<PermissionsTester> permissionsTesterProvider,
            Provider<SystemClock> clockProvider,
            Provider<ServiceMapManager> serviceMapManagerProvider,
            Provider<HttpUtil> httpUtilProvider,
            Provider<PolicyVersionMonitor> versionMonitorProvider,
            Provider<PrefetcherRetries> retriesProvider,
            Provider<Context> contextProvider,
            Provider<Fetcher> fetcherProvider,
            Provider<PatchPayloadFactory> patchPayloadFactoryProvider,
            Provider<DownloadFailureTracker> failureTrackerProvider,
            Provider<PowerSaveChecker> powerSaveCheckerProvider,
            Provider<ClientServerTimeTracker> timeTrackerProvider) {
        return new PrefetcherMembersInjector(resourceFetcherProvider, catalogProvider, policyFetcherProvider, preferencesProvider, hlsDownloaderProvider, threadManagerProvider, fetchStatsReporterProvider, deviceReportCollectorProvider, networkMonitorProvider, downloadStatsProvider, policyManagerProvider, cacheManagerProvider, powerManagerProvider, deviceInfoProvider, permissionsTesterProvider, clockProvider, serviceMapManagerProvider, httpUtilProvider, versionMonitorProvider, retriesProvider, contextProvider, fetcherProvider, patchPayloadFactoryProvider, failureTrackerProvider, powerSaveCheckerProvider, timeTrackerProvider);
    }
}
