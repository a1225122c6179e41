package net.tornetro.sdk.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import dagger.MembersInjector;
import dagger.internal.MembersInjectors;
import dagger.internal.ScopedProvider;

import javax.inject.Provider;

import net.tornetro.sdk.config.ClientServerTimeTracker;
import net.tornetro.sdk.config.ClientServerTimeTrackerInjector;
import net.tornetro.sdk.config.ClientServerTimeTracker_Factory;
import net.tornetro.sdk.config.ConfigMembersInjector;
import net.tornetro.sdk.config.DeviceInfoPrefsInjector;
import net.tornetro.sdk.config.DeviceReportCollector;
import net.tornetro.sdk.config.DeviceReportCollector_Factory;
import net.tornetro.sdk.config.DsrPrefs;
import net.tornetro.sdk.config.DsrPrefsFactory;
import net.tornetro.sdk.config.InstallIdProvider;
import net.tornetro.sdk.config.InstallIdProvider_Factory;
import net.tornetro.sdk.config.PolicyFactory;
import net.tornetro.sdk.config.PolicyManager;
import net.tornetro.sdk.config.PolicyVersionMonitor;
import net.tornetro.sdk.config.PolicyVersionMonitorMembersInjector;
import net.tornetro.sdk.config.PolicyVersionMonitor_Factory;
import net.tornetro.sdk.config.SdkInfo;
import net.tornetro.sdk.config.SdkInfo_Factory;
import net.tornetro.sdk.config.SensorResults;
import net.tornetro.sdk.config.SensorResults_Factory;
import net.tornetro.sdk.config.SensorResults_MembersInjector;
import net.tornetro.sdk.config.SensorSampler;
import net.tornetro.sdk.config.SensorSampler_Factory;
import net.tornetro.sdk.config.SensorSampler_MembersInjector;
import net.tornetro.sdk.config.ServiceMapManager;
import net.tornetro.sdk.config.ServiceMapManager_Factory;
import net.tornetro.sdk.config.ServiceMapMembersInjector;
import net.tornetro.sdk.config.SpotConstantsLoader;
import net.tornetro.sdk.config.SpotConstantsLoader_Factory;
import net.tornetro.sdk.config.SpotConstantsLoader_MembersInjector;
import net.tornetro.sdk.config.UsageReporter;
import net.tornetro.sdk.config.UsageReporter_Factory;
import net.tornetro.sdk.config.UsageReporter_MembersInjector;
import net.tornetro.sdk.config.template.DefaultTemplate;
import net.tornetro.sdk.config.template.DefaultTemplateFactory;
import net.tornetro.sdk.network.NetworkMonitor;
import net.tornetro.sdk.network.NetworkMonitor_Factory;
import net.tornetro.sdk.network.NetworkMonitor_Injector;
import net.tornetro.sdk.network.NetworkScoreParams;
import net.tornetro.sdk.network.NetworkScoreParams_Factory;
import net.tornetro.sdk.network.NetworkScoreParams_Injector;
import net.tornetro.sdk.network.ReportsTransmitter;
import net.tornetro.sdk.network.ReportsTransmitter_Factory;
import net.tornetro.sdk.network.TransmitScheduler;
import net.tornetro.sdk.network.TransmitScheduler_Factory;
import net.tornetro.sdk.network.TransmitScheduler_MembersInjector;
import net.tornetro.sdk.reports.ActionReportTable;
import net.tornetro.sdk.reports.ActionReportTable_Factory;
import net.tornetro.sdk.reports.ActionReportTable_MembersInjector;
import net.tornetro.sdk.reports.DebugLogReporter;
import net.tornetro.sdk.reports.DebugLogReporter_Factory;
import net.tornetro.sdk.reports.ErrorRecorder_Factory;
import net.tornetro.sdk.reports.ErrorReporter;
import net.tornetro.sdk.reports.ErrorReporter_Factory;
import net.tornetro.sdk.reports.ErrorsTable;
import net.tornetro.sdk.reports.ErrorsTable_Factory;
import net.tornetro.sdk.reports.ReportSubmitter;
import net.tornetro.sdk.reports.ReportSubmitter_Factory;
import net.tornetro.sdk.utils.ConnectivityManagerModule_ConnectivityManagerFactory;
import net.tornetro.sdk.utils.ContextModule_ContextFactory;
import net.tornetro.sdk.utils.DeviceInfo;
import net.tornetro.sdk.utils.DeviceInfo_Factory;
import net.tornetro.sdk.utils.DeviceInfo_MembersInjector;
import net.tornetro.sdk.utils.GcmRegistrationStore;
import net.tornetro.sdk.utils.GcmRegistrationStoreFactory;
import net.tornetro.sdk.utils.HttpUtil;
import net.tornetro.sdk.utils.HttpUtilFactory;
import net.tornetro.sdk.utils.FileLogger;
import net.tornetro.sdk.utils.FileLoggerFactory;
import net.tornetro.sdk.utils.LogConfigurator_Factory;
import net.tornetro.sdk.utils.LogConfigurator_MembersInjector;
import net.tornetro.sdk.utils.Logger;
import net.tornetro.sdk.utils.PackageManagerModule_PackageManagerFactory;
import net.tornetro.sdk.utils.PermissionsTester;
import net.tornetro.sdk.utils.PermissionsTester_Factory;
import net.tornetro.sdk.utils.PermissionsTester_MembersInjector;
import net.tornetro.sdk.utils.PowerManagerModule_PowerManagerFactory;
import net.tornetro.sdk.utils.SensorManagerModule_SensorManagerFactory;
import net.tornetro.sdk.utils.SystemClockModule_AsFactoryFactory;
import net.tornetro.sdk.utils.SystemServicesModule;
import net.tornetro.sdk.utils.TelephonyManagerModule_TelephonyManagerFactory;
import net.tornetro.sdk.utils.TornetroPreferences;
import net.tornetro.sdk.utils.TornetroPreferencesFactory;
import net.tornetro.sdk.utils.TornetroSslConfigurator;
import net.tornetro.sdk.utils.TornetroSslConfiguratorFactory;
import net.tornetro.sdk.utils.WifiManagerModule_WifiManagerFactory;
import net.tornetro.sdk.utils.threads.ThreadManager;
import net.tornetro.sdk.utils.threads.ThreadManagerFactory;
import net.tornetro.sdk.utils.versions.SdkVersionTracker;
import net.tornetro.sdk.utils.versions.SdkVersionTrackerFactory;
import net.tornetro.sdk.utils.versions.VersionTracker_Factory;

public final class SdkComponent implements SdkComponent2 {
  private MembersInjector<net.tornetro.sdk.utils.LogConfigurator> logConfiguratorMembersInjector;
  private Provider<net.tornetro.sdk.utils.LogConfigurator> logConfiguratorProvider;
  private Provider<ConnectivityManager> connectivityManagerProvider;
  private MembersInjector<TransmitScheduler> transmitSchedulerMembersInjector;
  private Provider<TransmitScheduler> transmitSchedulerProvider;
  private Provider<WifiManager> wifiManagerProvider;
  private Provider<TelephonyManager> telephonyManagerProvider;
  private Provider<net.tornetro.sdk.utils.versions.VersionTracker> versionTrackerProvider;
  private Provider<FileLogger> fileLoggerProvider;
  private MembersInjector<NetworkScoreParams> networkScoreParamsMembersInjector;
  private Provider<NetworkScoreParams> networkScoreParamsProvider;
  private MembersInjector<NetworkMonitor> networkMonitorMembersInjector;
  private Provider<NetworkMonitor> networkMonitorProvider;
  private Provider<Context> contextProvider;
  private Provider<ErrorsTable> errorsTableProvider;
  private Provider<DebugLogReporter> reportsMetricsProvider;
  private Provider<ErrorReporter> reportsFeedProvider;
  private MembersInjector<SpotConstantsLoader> spotConstantsLoaderMembersInjector;
  private Provider<SpotConstantsLoader> spotConstantsLoaderProvider;
  private MembersInjector<SdkCore> sdkCoreMembersInjector;
  private Provider<SdkCore> reporterProvider;
  private Provider<TornetroSslConfigurator> sslConfiguratorProvider;
  private MembersInjector<DeviceReportCollector> deviceReportCollectorMembersInjector;
  private Provider<DeviceReportCollector> deviceReportCollectorProvider;
  private Provider<ClientServerTimeTracker> clientServerTimeTrackerProvider;
  private MembersInjector<ClientServerTimeTracker> clientServerTimeTrackerMembersInjector;
  private Provider<net.tornetro.sdk.config.ValueStore> configAppProvider;
  private MembersInjector<UsageReporter> usageReporterMembersInjector;
  private Provider<UsageReporter> usageReporterProvider;
  private Provider<net.tornetro.sdk.reports.ReportSubmitter> reportsProvider;
  private MembersInjector<Logger> loggerMembersInjector;
  private Provider<Logger> loggerProvider;
  private MembersInjector<PermissionsTester> permissionsTesterMembersInjector;
  private Provider<PermissionsTester> permissionsTesterProvider;
  private MembersInjector<ServiceMapManager> serviceMapMembersInjector;
  private Provider<ServiceMapManager> serviceMapProvider;
  private Provider<net.tornetro.sdk.reports.ErrorRecorder> errorRecorderProvider;
  private MembersInjector<ActionReportTable> actionReportTableMembersInjector;
  private Provider<ActionReportTable> actionReportTableProvider;
  private Provider<net.tornetro.sdk.database.DatabaseInitializer> databaseInitializerProvider;
  private Provider<SensorResults> sensorResultsProvider;
  private MembersInjector<SensorResults> sensorResultsMembersInjector;
  private Provider<net.tornetro.sdk.config.DsrPrefs> dsrPrefsProvider;
  private Provider<GcmRegistrationStore> gcmRegistrationStoreProvider;
  private Provider<SensorManager> sensorManagerProvider;
  private Provider<SensorSampler> sensorSamplerProvider;
  private MembersInjector<SensorSampler> sensorSamplerMembersInjector;
  private Provider<HttpUtil> httpUtilProvider;
  private Provider<TornetroPreferences> contextHolderProvider;
  private Provider<ReportsTransmitter> reportsTransmitterProvider;
  private Provider<DefaultTemplate> defaultTemplateProvider;
  private MembersInjector<DeviceInfo> deviceInfoMembersInjector;
  private Provider<DeviceInfo> cacheProvider;
  private Provider<PackageManager> packageManagerProvider;
  private Provider<SdkInfo> sdkInfoProvider;
  private MembersInjector<PolicyVersionMonitor> policyVersionMonitorMembersInjector;
  private Provider<PolicyVersionMonitor> policyVersionMonitorProvider;
  private Provider<InstallIdProvider> configProvider;
  private MembersInjector<InstallIdProvider> installIdMembersInjector;
  private Provider<PowerManager> powerManagerProvider;
  private Provider<ThreadManager> threadsProvider;
  private Provider<PolicyManager> policyProvider;
  private Provider<SdkVersionTracker> sdkVersionTrackerProvider;

  private SdkComponent(SdkComponentBuilder builder) {
    assert builder != null;
    initialize(builder);
  }

  public static SdkComponentBuilder builder() {
    return new SdkComponentBuilder();
  }

  private void initialize(final SdkComponentBuilder builder) {
    this.contextProvider = ScopedProvider.create(ContextModule_ContextFactory.create(builder.androidModule));
    this.packageManagerProvider =
        ScopedProvider.create(
            PackageManagerModule_PackageManagerFactory.create(builder.androidModule));
    this.sdkInfoProvider = ScopedProvider.create(SdkInfo_Factory.create());
    this.powerManagerProvider = ScopedProvider.create(PowerManagerModule_PowerManagerFactory.create(builder.androidModule));
    this.deviceInfoMembersInjector =
        DeviceInfo_MembersInjector.create(this.contextProvider, this.powerManagerProvider);
    this.cacheProvider =
        ScopedProvider.create(DeviceInfo_Factory.create(this.deviceInfoMembersInjector));
    this.contextHolderProvider = ScopedProvider.create(TornetroPreferencesFactory.newFactory(MembersInjectors.<TornetroPreferences>noOp(), this.contextProvider));
    this.installIdMembersInjector = DeviceInfoPrefsInjector.create(this.cacheProvider, this.contextHolderProvider);
    this.configProvider = ScopedProvider.create(InstallIdProvider_Factory.create(this.installIdMembersInjector));
    this.configAppProvider =
        ScopedProvider.create(ConfigAppModule_ConfigAppFactory.create(builder.configModule, this.contextProvider));
    this.defaultTemplateProvider = ScopedProvider.create(DefaultTemplateFactory.newFactory(MembersInjectors.<DefaultTemplate>noOp(), this.configProvider, this.configAppProvider, this.cacheProvider, this.sdkInfoProvider));
    this.policyVersionMonitorMembersInjector = PolicyVersionMonitorMembersInjector.create(this.contextHolderProvider);
    this.policyVersionMonitorProvider = ScopedProvider.create(PolicyVersionMonitor_Factory.create(this.policyVersionMonitorMembersInjector));
    this.threadsProvider = ScopedProvider.create(ThreadManagerFactory.create(MembersInjectors.<ThreadManager>noOp()));
    this.clientServerTimeTrackerMembersInjector = ClientServerTimeTrackerInjector.create(SystemClockModule_AsFactoryFactory.create(), contextHolderProvider);
    this.clientServerTimeTrackerProvider =
        ScopedProvider.create(
            ClientServerTimeTracker_Factory.create(
                this.clientServerTimeTrackerMembersInjector));
    this.policyProvider = ScopedProvider.create(PolicyFactory.create(this.contextHolderProvider, SystemClockModule_AsFactoryFactory.create(), this.policyVersionMonitorProvider, this.threadsProvider, this.clientServerTimeTrackerProvider));
    this.sslConfiguratorProvider = ScopedProvider.create(TornetroSslConfiguratorFactory.asFactory());
    this.httpUtilProvider = ScopedProvider.create(HttpUtilFactory.create(SystemClockModule_AsFactoryFactory.create(), this.sslConfiguratorProvider));
    this.sdkVersionTrackerProvider = ScopedProvider.create(SdkVersionTrackerFactory.create(this.sdkInfoProvider, this.contextHolderProvider));
    this.permissionsTesterMembersInjector = PermissionsTester_MembersInjector.newInjector(this.contextProvider);
    this.permissionsTesterProvider = ScopedProvider.create(PermissionsTester_Factory.newFactory(this.permissionsTesterMembersInjector));
    this.serviceMapMembersInjector =
        ServiceMapMembersInjector.create(MembersInjectors.<ServiceMapManager>noOp(), this.httpUtilProvider, this.sdkInfoProvider, this.sdkVersionTrackerProvider, this.threadsProvider,this.defaultTemplateProvider , this.contextHolderProvider, this.permissionsTesterProvider);
    this.serviceMapProvider = ScopedProvider.create(ServiceMapManager_Factory.create(this.serviceMapMembersInjector));
    this.transmitSchedulerMembersInjector =
        TransmitScheduler_MembersInjector.create(this.sdkInfoProvider, SystemClockModule_AsFactoryFactory.create(), this.policyProvider, this.permissionsTesterProvider);
    this.transmitSchedulerProvider = ScopedProvider.create(TransmitScheduler_Factory.create(this.transmitSchedulerMembersInjector));

    this.spotConstantsLoaderMembersInjector =
        SpotConstantsLoader_MembersInjector.create(this.contextProvider, this.packageManagerProvider, this.sdkInfoProvider, this.defaultTemplateProvider, this.contextHolderProvider, this.policyProvider, this.serviceMapProvider, this.transmitSchedulerProvider);
    this.spotConstantsLoaderProvider =
        ScopedProvider.create(SpotConstantsLoader_Factory.create(this.spotConstantsLoaderMembersInjector));
    this.actionReportTableMembersInjector = ActionReportTable_MembersInjector.create(MembersInjectors.<ActionReportTable>noOp(), this.sdkInfoProvider);
    this.actionReportTableProvider = ScopedProvider.create(ActionReportTable_Factory.create(this.actionReportTableMembersInjector));
    this.errorsTableProvider = ScopedProvider.create(ErrorsTable_Factory.create(MembersInjectors.<ErrorsTable>noOp()));
    this.databaseInitializerProvider = ScopedProvider.create(DefaultStorageFactory.create(builder.defaultStorageModule, this.contextProvider, this.actionReportTableProvider, this.errorsTableProvider));
    this.errorRecorderProvider = ScopedProvider.create(ErrorRecorder_Factory.create(this.errorsTableProvider, this.threadsProvider, SystemClockModule_AsFactoryFactory.create()));
    this.fileLoggerProvider =
        ScopedProvider.create(FileLoggerFactory.create(this.threadsProvider, SystemClockModule_AsFactoryFactory.create(), this.errorRecorderProvider, this.contextProvider));
    this.versionTrackerProvider = ScopedProvider.create(VersionTracker_Factory.create(this.packageManagerProvider, this.contextProvider, this.contextHolderProvider));
    this.gcmRegistrationStoreProvider = ScopedProvider.create(GcmRegistrationStoreFactory.create(this.contextHolderProvider));
    this.reportsProvider =
        ScopedProvider.create(ReportSubmitter_Factory.create(MembersInjectors.<ReportSubmitter>noOp(), this.fileLoggerProvider, this.actionReportTableProvider, this.configProvider, this.cacheProvider, this.sdkInfoProvider, this.configAppProvider, this.versionTrackerProvider, SystemClockModule_AsFactoryFactory.create(), this.threadsProvider, this.serviceMapProvider, this.gcmRegistrationStoreProvider, this.httpUtilProvider, this.contextHolderProvider, this.clientServerTimeTrackerProvider));
    this.telephonyManagerProvider = ScopedProvider.create(TelephonyManagerModule_TelephonyManagerFactory.create(builder.androidModule));
    this.wifiManagerProvider = ScopedProvider.create(WifiManagerModule_WifiManagerFactory.create(builder.androidModule));
    this.connectivityManagerProvider = ScopedProvider.create(ConnectivityManagerModule_ConnectivityManagerFactory.create(builder.androidModule));
    this.networkScoreParamsMembersInjector =
        NetworkScoreParams_Injector.create(this.policyProvider);
    this.networkScoreParamsProvider =
        ScopedProvider.create(
            NetworkScoreParams_Factory.create(
                this.networkScoreParamsMembersInjector));
    this.networkMonitorMembersInjector = NetworkMonitor_Injector.create(this.telephonyManagerProvider, this.wifiManagerProvider, this.connectivityManagerProvider, this.permissionsTesterProvider, this.networkScoreParamsProvider, this.cacheProvider, this.sdkInfoProvider);
    this.networkMonitorProvider = ScopedProvider.create(NetworkMonitor_Factory.create(this.networkMonitorMembersInjector));
    this.dsrPrefsProvider =
        ScopedProvider.create(DsrPrefsFactory.create(MembersInjectors.<DsrPrefs>noOp(), this.contextProvider));
    this.sensorResultsMembersInjector = SensorResults_MembersInjector.create(this.dsrPrefsProvider);
    this.sensorResultsProvider = ScopedProvider.create(SensorResults_Factory.create(this.sensorResultsMembersInjector));
    this.sensorManagerProvider = ScopedProvider.create(SensorManagerModule_SensorManagerFactory.create(builder.androidModule));
    this.sensorSamplerMembersInjector = SensorSampler_MembersInjector.create(this.sensorResultsProvider, this.sensorManagerProvider, this.cacheProvider, SystemClockModule_AsFactoryFactory.create(), this.dsrPrefsProvider);
    this.sensorSamplerProvider =
        ScopedProvider.create(SensorSampler_Factory.create(this.sensorSamplerMembersInjector));
    this.deviceReportCollectorMembersInjector =
        ConfigMembersInjector.create(this.reportsProvider, this.sensorResultsProvider, this.cacheProvider, this.sensorSamplerProvider, this.dsrPrefsProvider, SystemClockModule_AsFactoryFactory.create(), this.powerManagerProvider, this.policyProvider, this.permissionsTesterProvider, this.contextProvider, this.networkMonitorProvider);
    this.deviceReportCollectorProvider = ScopedProvider.create(DeviceReportCollector_Factory.create(this.deviceReportCollectorMembersInjector));
    this.usageReporterMembersInjector =
        UsageReporter_MembersInjector.create(this.reportsProvider, this.networkMonitorProvider, SystemClockModule_AsFactoryFactory.create(), this.cacheProvider, this.deviceReportCollectorProvider);
    this.usageReporterProvider = ScopedProvider.create(UsageReporter_Factory.create(this.usageReporterMembersInjector));

    this.reportsTransmitterProvider =
        ScopedProvider.create(
            ReportsTransmitter_Factory.create(
                this.contextProvider,
                this.contextHolderProvider,
                SystemClockModule_AsFactoryFactory.create(),
                this.policyProvider,
                this.sdkInfoProvider));
    this.loggerMembersInjector =
        net.tornetro.sdk.utils.Logger_MembersInjector.create(this.fileLoggerProvider, SystemClockModule_AsFactoryFactory.create());
    this.loggerProvider =
        ScopedProvider.create(net.tornetro.sdk.utils.Logger_Factory.create(this.loggerMembersInjector));
    this.logConfiguratorMembersInjector =
        LogConfigurator_MembersInjector.create(SystemClockModule_AsFactoryFactory.create(), this.policyProvider, this.loggerProvider);
    this.logConfiguratorProvider =
        ScopedProvider.create(
            LogConfigurator_Factory.create(
                this.logConfiguratorMembersInjector));
    this.sdkCoreMembersInjector =
        SdkCore_MembersInjector.create(
            this.spotConstantsLoaderProvider,
            this.serviceMapProvider,
            this.databaseInitializerProvider,
            this.configAppProvider,
            this.usageReporterProvider,
            this.threadsProvider,
            this.sdkInfoProvider,
            this.networkScoreParamsProvider,
            this.policyProvider,
            this.cacheProvider,
            this.defaultTemplateProvider,
            this.reportsTransmitterProvider,
            this.transmitSchedulerProvider,
            this.logConfiguratorProvider,
            this.clientServerTimeTrackerProvider);
    this.reporterProvider = ScopedProvider.create(SdkCore_Factory.create(this.sdkCoreMembersInjector));
    this.reportsFeedProvider =
        ScopedProvider.create(
            ErrorReporter_Factory.create(
                MembersInjectors.<ErrorReporter>noOp(), this.errorsTableProvider, SystemClockModule_AsFactoryFactory.create(), this.fileLoggerProvider, this.configProvider, this.cacheProvider, this.sdkInfoProvider, this.configAppProvider, this.versionTrackerProvider, this.serviceMapProvider, this.httpUtilProvider, this.gcmRegistrationStoreProvider, this.clientServerTimeTrackerProvider));
    this.reportsMetricsProvider =
        ScopedProvider.create(
            DebugLogReporter_Factory.create(
                MembersInjectors.<DebugLogReporter>noOp(), this.logConfiguratorProvider, this.fileLoggerProvider, this.serviceMapProvider, this.httpUtilProvider));

  }

  @Override
  public SdkCore sdkCore() {
    return reporterProvider.get();
  }

  @Override
  public ThreadManager threadManager() {
    return threadsProvider.get();
  }

  @Override
  public ServiceMapManager serviceMapManager() {
    return serviceMapProvider.get();
  }

  @Override
  public net.tornetro.sdk.reports.ReportSubmitter reportSubmitter() {
    return reportsProvider.get();
  }

  @Override
  public ErrorReporter errorReporter() {
    return reportsFeedProvider.get();
  }

  @Override
  public DebugLogReporter debugLogReporter() {
    return reportsMetricsProvider.get();
  }

  @Override
  public DeviceReportCollector deviceReportCollector() {
    return deviceReportCollectorProvider.get();
  }

  @Override
  public ClientServerTimeTracker clientServerTimeTracker() {
    return clientServerTimeTrackerProvider.get();
  }

  @Override
  public HttpUtil httpUtil() {
    return httpUtilProvider.get();
  }

  @Override
  public TornetroPreferences tornetroPreferences() {
    return contextHolderProvider.get();
  }

  public static final class SdkComponentBuilder {
    private SystemServicesModule androidModule;
    private ConfigModule configModule;
    private DefaultStorageModule defaultStorageModule;

    private SdkComponentBuilder() {}

    public SdkComponent2 build() {
      if (androidModule == null) {
        throw new IllegalStateException("androidModule must be set");
      }
      if (configModule == null) {
        this.configModule = new ConfigModule();
      }
      if (defaultStorageModule == null) {
        this.defaultStorageModule = new DefaultStorageModule();
      }
      return new SdkComponent(this);
    }

    public SdkComponentBuilder androidModule(SystemServicesModule androidModule) {
      if (androidModule == null) {
        throw new NullPointerException("androidModule");
      }
      this.androidModule = androidModule;
      return this;
    }
  }
}
