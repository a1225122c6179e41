/*
 * Builds a smaller SDK object graph than SdkComponent. It covers configuration, policy,
 * networking, sensors, logging and report submission, but has no cache, fetch, prefetch, proxy,
 * viewer or GCM registrar types, and it exposes the graph through SdkReporterComponent. Its
 * Builder requires a SystemServicesModule, set through the Builder's own initialize method, and
 * defaults the config and default-storage modules. The private constructor then runs a single
 * initialize that assigns every provider in dependency order. Every provider is wrapped in
 * ScopedProvider, so each type is built lazily on its first get() and shared afterwards within one
 * component instance.
 */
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
import net.tornetro.sdk.config.ClientServerTimeTrackerFactory;
import net.tornetro.sdk.config.ConfigMembersInjector;
import net.tornetro.sdk.config.DeviceInfoPrefsInjector;
import net.tornetro.sdk.config.DeviceReportCollector;
import net.tornetro.sdk.config.DeviceReportCollectorFactory;
import net.tornetro.sdk.config.DsrPrefs;
import net.tornetro.sdk.config.DsrPrefsFactory;
import net.tornetro.sdk.config.InstallIdProvider;
import net.tornetro.sdk.config.InstallIdProviderFactory;
import net.tornetro.sdk.config.PolicyFactory;
import net.tornetro.sdk.config.PolicyManager;
import net.tornetro.sdk.config.PolicyVersionMonitor;
import net.tornetro.sdk.config.PolicyVersionMonitorMembersInjector;
import net.tornetro.sdk.config.PolicyVersionMonitorFactory;
import net.tornetro.sdk.config.SdkInfo;
import net.tornetro.sdk.config.SdkInfoFactory;
import net.tornetro.sdk.config.SensorResults;
import net.tornetro.sdk.config.SensorResultsFactory;
import net.tornetro.sdk.config.SensorResultsMembersInjector;
import net.tornetro.sdk.config.SensorSampler;
import net.tornetro.sdk.config.SensorSamplerFactory;
import net.tornetro.sdk.config.SensorSamplerMembersInjector;
import net.tornetro.sdk.config.ServiceMapManager;
import net.tornetro.sdk.config.ServiceMapManagerFactory;
import net.tornetro.sdk.config.ServiceMapMembersInjector;
import net.tornetro.sdk.config.SpotConstantsLoader;
import net.tornetro.sdk.config.SpotConstantsLoaderFactory;
import net.tornetro.sdk.config.SpotConstantsLoaderMembersInjector;
import net.tornetro.sdk.config.UsageReporter;
import net.tornetro.sdk.config.UsageReporterFactory;
import net.tornetro.sdk.config.UsageReporterMembersInjector;
import net.tornetro.sdk.config.template.DefaultTemplate;
import net.tornetro.sdk.config.template.DefaultTemplateFactory;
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
import net.tornetro.sdk.reports.ActionReportTable;
import net.tornetro.sdk.reports.ActionTable;
import net.tornetro.sdk.reports.ActionReportTableFactory;
import net.tornetro.sdk.reports.ActionReportTableMembersInjector;
import net.tornetro.sdk.reports.DebugLogReporter;
import net.tornetro.sdk.reports.DebugLogReporterFactory;
import net.tornetro.sdk.reports.ErrorRecorderFactory;
import net.tornetro.sdk.reports.ErrorReporter;
import net.tornetro.sdk.reports.ErrorReporterFactory;
import net.tornetro.sdk.reports.ErrorsTable;
import net.tornetro.sdk.reports.ErrorsTableFactory;
import net.tornetro.sdk.reports.ReportSubmitter;
import net.tornetro.sdk.reports.ReportSubmitterFactory;
import net.tornetro.sdk.utils.ConnectivityManagerFactory;
import net.tornetro.sdk.utils.ContextFactory;
import net.tornetro.sdk.utils.DeviceInfo;
import net.tornetro.sdk.utils.DeviceInfoFactory;
import net.tornetro.sdk.utils.DeviceInfoMembersInjector;
import net.tornetro.sdk.utils.GcmRegistrationStore;
import net.tornetro.sdk.utils.GcmRegistrationStoreFactory;
import net.tornetro.sdk.utils.HttpUtil;
import net.tornetro.sdk.utils.HttpUtilFactory;
import net.tornetro.sdk.utils.FileLogger;
import net.tornetro.sdk.utils.FileLoggerFactory;
import net.tornetro.sdk.utils.LogConfiguratorFactory;
import net.tornetro.sdk.utils.LogConfiguratorMembersInjector;
import net.tornetro.sdk.utils.Logger;
import net.tornetro.sdk.utils.PackageManagerFactory;
import net.tornetro.sdk.utils.PermissionsTester;
import net.tornetro.sdk.utils.PermissionsTesterFactory;
import net.tornetro.sdk.utils.PermissionsTesterMembersInjector;
import net.tornetro.sdk.utils.PowerManagerFactory;
import net.tornetro.sdk.utils.SensorManagerFactory;
import net.tornetro.sdk.utils.SystemClockFactory;
import net.tornetro.sdk.utils.SystemServicesModule;
import net.tornetro.sdk.utils.TelephonyManagerFactory;
import net.tornetro.sdk.utils.TornetroPreferences;
import net.tornetro.sdk.utils.TornetroPreferencesFactory;
import net.tornetro.sdk.utils.TornetroSslConfigurator;
import net.tornetro.sdk.utils.TornetroSslConfiguratorFactory;
import net.tornetro.sdk.utils.WifiManagerFactory;
import net.tornetro.sdk.utils.callbacks.StateNotifier;
import net.tornetro.sdk.utils.threads.ThreadManager;
import net.tornetro.sdk.utils.threads.ThreadManagerFactory;
import net.tornetro.sdk.utils.versions.SdkVersionTracker;
import net.tornetro.sdk.utils.versions.SdkVersionTrackerFactory;
import net.tornetro.sdk.utils.versions.VersionTrackerFactory;
import net.tornetro.sdk.config.ValueStore;
import net.tornetro.sdk.database.DatabaseInitializer;
import net.tornetro.sdk.reports.ErrorRecorder;
import net.tornetro.sdk.utils.LogConfigurator;
import net.tornetro.sdk.utils.LoggerFactory;
import net.tornetro.sdk.utils.LoggerMembersInjector;
import net.tornetro.sdk.utils.versions.VersionTracker;

public final class SdkComponentBuilder implements SdkReporterComponent {
  /**
   * Fields are declared in a different order from their assignment. Only the order of assignments
   * in initialize matters, because each factory captures the provider references current when it
   * is created.
   */
  private MembersInjector<LogConfigurator> logConfiguratorMembersInjector;
  private Provider<LogConfigurator> logConfiguratorProvider;
  private Provider<ConnectivityManager> connectivityManagerProvider;
  private MembersInjector<TransmitScheduler> transmitSchedulerMembersInjector;
  private Provider<TransmitScheduler> transmitSchedulerProvider;
  private Provider<WifiManager> wifiManagerProvider;
  private Provider<TelephonyManager> telephonyManagerProvider;
  private Provider<VersionTracker> versionTrackerProvider;
  private Provider<FileLogger> fileLoggerProvider;
  private MembersInjector<NetworkScoreParams> networkScoreParamsMembersInjector;
  private Provider<NetworkScoreParams> networkScoreParamsProvider;
  private MembersInjector<NetworkMonitor> networkMonitorMembersInjector;
  private Provider<NetworkMonitor> networkMonitorProvider;
  private Provider<Context> contextProvider;
  private Provider<ErrorsTable> errorsTableProvider;
  private Provider<DebugLogReporter> debugLogReporterProvider;
  private Provider<ErrorReporter> errorReporterProvider;
  private MembersInjector<SpotConstantsLoader> spotConstantsLoaderMembersInjector;
  private Provider<SpotConstantsLoader> spotConstantsLoaderProvider;
  private MembersInjector<SdkCore> sdkCoreMembersInjector;
  private Provider<SdkCore> sdkCoreProvider;
  private Provider<TornetroSslConfigurator> tornetroSslConfiguratorProvider;
  private MembersInjector<DeviceReportCollector> deviceReportCollectorMembersInjector;
  private Provider<DeviceReportCollector> deviceReportCollectorProvider;
  private Provider<ClientServerTimeTracker> clientServerTimeTrackerProvider;
  private MembersInjector<ClientServerTimeTracker> clientServerTimeTrackerMembersInjector;
  private Provider<ValueStore> valueStoreProvider;
  private MembersInjector<UsageReporter> usageReporterMembersInjector;
  private Provider<UsageReporter> usageReporterProvider;
  private Provider<ReportSubmitter> reportSubmitterProvider;
  private MembersInjector<Logger> loggerMembersInjector;
  private Provider<Logger> loggerProvider;
  private MembersInjector<PermissionsTester> permissionsTesterMembersInjector;
  private Provider<PermissionsTester> permissionsTesterProvider;
  private MembersInjector<ServiceMapManager> serviceMapManagerMembersInjector;
  private Provider<ServiceMapManager> serviceMapManagerProvider;
  private Provider<ErrorRecorder> errorRecorderProvider;
  private MembersInjector<ActionReportTable> actionReportTableMembersInjector;
  private Provider<ActionReportTable> actionReportTableProvider;
  private Provider<DatabaseInitializer> databaseInitializerProvider;
  private Provider<SensorResults> sensorResultsProvider;
  private MembersInjector<SensorResults> sensorResultsMembersInjector;
  private Provider<DsrPrefs> dsrPrefsProvider;
  private Provider<GcmRegistrationStore> gcmRegistrationStoreProvider;
  private Provider<SensorManager> sensorManagerProvider;
  private Provider<SensorSampler> sensorSamplerProvider;
  private MembersInjector<SensorSampler> sensorSamplerMembersInjector;
  private Provider<HttpUtil> httpUtilProvider;
  private Provider<TornetroPreferences> tornetroPreferencesProvider;
  private Provider<ReportsTransmitter> reportsTransmitterProvider;
  private Provider<DefaultTemplate> defaultTemplateProvider;
  private MembersInjector<DeviceInfo> deviceInfoMembersInjector;
  private Provider<DeviceInfo> deviceInfoProvider;
  private Provider<PackageManager> packageManagerProvider;
  private Provider<SdkInfo> sdkInfoProvider;
  private MembersInjector<PolicyVersionMonitor> policyVersionMonitorMembersInjector;
  private Provider<PolicyVersionMonitor> policyVersionMonitorProvider;
  private Provider<InstallIdProvider> installIdProviderProvider;
  private MembersInjector<InstallIdProvider> installIdProviderMembersInjector;
  private Provider<PowerManager> powerManagerProvider;
  private Provider<ThreadManager> threadManagerProvider;
  private Provider<PolicyManager> policyManagerProvider;
  private Provider<SdkVersionTracker> sdkVersionTrackerProvider;

  /**
   * Reachable only from Builder.build(), which passes itself. The assertion is checked only when
   * assertions are enabled.
   */
  private SdkComponentBuilder(Builder builder) {
    assert builder != null;
    initialize(builder);
  }

  /**
   * Returns a new, empty Builder. Its initialize(SystemServicesModule) must be called before
   * build().
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Not the same method as Builder.initialize; this one wires the graph from a completed Builder.
   * Each line may use only fields assigned above it. For example, moving the
   * tornetroPreferencesProvider assignment below installIdProviderMembersInjector would leave that
   * injector holding null. Assigning providers builds nothing; instances appear only when a getter
   * first runs.
   */
  private void initialize(final Builder builder) {
    // Context, PackageManager, PowerManager and the later telephony, Wi-Fi, connectivity and
    // sensor managers all come from builder.androidModule, the module that build() requires.
    this.contextProvider = ScopedProvider.create(ContextFactory.create(builder.androidModule));
    this.packageManagerProvider =
        ScopedProvider.create(
            PackageManagerFactory.create(builder.androidModule));
    // SdkInfoFactory.create() takes no providers, so SdkInfo has no inputs wired here.
    this.sdkInfoProvider = ScopedProvider.create(SdkInfoFactory.create());
    this.powerManagerProvider = ScopedProvider.create(PowerManagerFactory.create(builder.androidModule));
    // The injector is built before the DeviceInfo provider because DeviceInfoFactory needs it to
    // fill each new DeviceInfo with context and power manager.
    this.deviceInfoMembersInjector =
        DeviceInfoMembersInjector.create(this.contextProvider, this.powerManagerProvider);
    this.deviceInfoProvider =
        ScopedProvider.create(DeviceInfoFactory.create(this.deviceInfoMembersInjector));
    // A no-op members injector means TornetroPreferences gets only contextProvider as an input.
    // Most stored-state types below share this one scoped instance.
    this.tornetroPreferencesProvider = ScopedProvider.create(TornetroPreferencesFactory.newFactory(MembersInjectors.<TornetroPreferences>noOp(), this.contextProvider));
    // InstallIdProvider is filled through DeviceInfoPrefsInjector, so both deviceInfoProvider and
    // tornetroPreferencesProvider must be assigned first.
    this.installIdProviderMembersInjector = DeviceInfoPrefsInjector.create(this.deviceInfoProvider, this.tornetroPreferencesProvider);
    this.installIdProviderProvider = ScopedProvider.create(InstallIdProviderFactory.create(this.installIdProviderMembersInjector));
    // ValueStore comes from builder.configModule, which build() default-constructs when it is
    // unset.
    this.valueStoreProvider =
        ScopedProvider.create(ConfigFactory.create(builder.configModule, this.contextProvider));
    // DefaultTemplate draws on install id, value store, device info and SDK info, so all four
    // providers must already exist.
    this.defaultTemplateProvider = ScopedProvider.create(DefaultTemplateFactory.newFactory(MembersInjectors.<DefaultTemplate>noOp(), this.installIdProviderProvider, this.valueStoreProvider, this.deviceInfoProvider, this.sdkInfoProvider));
    this.policyVersionMonitorMembersInjector = PolicyVersionMonitorMembersInjector.create(this.tornetroPreferencesProvider);
    this.policyVersionMonitorProvider = ScopedProvider.create(PolicyVersionMonitorFactory.create(this.policyVersionMonitorMembersInjector));
    this.threadManagerProvider = ScopedProvider.create(ThreadManagerFactory.create(MembersInjectors.<ThreadManager>noOp()));
    // The clock factory is passed directly here and below, with no field or ScopedProvider wrap of
    // its own. The time tracker also reads preferences.
    this.clientServerTimeTrackerMembersInjector = ClientServerTimeTrackerInjector.create(SystemClockFactory.asFactory(), tornetroPreferencesProvider);
    this.clientServerTimeTrackerProvider =
        ScopedProvider.create(
            ClientServerTimeTrackerFactory.create(
                this.clientServerTimeTrackerMembersInjector));
    // PolicyManager needs preferences, the policy version monitor, the thread manager and the time
    // tracker, so it follows all four. On a first get() the factory draws each of them, building
    // any not yet cached; a later get() returns the cached PolicyManager.
    this.policyManagerProvider = ScopedProvider.create(PolicyFactory.create(this.tornetroPreferencesProvider, SystemClockFactory.asFactory(), this.policyVersionMonitorProvider, this.threadManagerProvider, this.clientServerTimeTrackerProvider));
    this.tornetroSslConfiguratorProvider = ScopedProvider.create(TornetroSslConfiguratorFactory.asFactory());
    // HttpUtil combines the clock factory with the scoped SSL configurator assigned on the
    // previous line.
    this.httpUtilProvider = ScopedProvider.create(HttpUtilFactory.create(SystemClockFactory.asFactory(), this.tornetroSslConfiguratorProvider));
    this.sdkVersionTrackerProvider = ScopedProvider.create(SdkVersionTrackerFactory.create(this.sdkInfoProvider, this.tornetroPreferencesProvider));
    this.permissionsTesterMembersInjector = PermissionsTesterMembersInjector.newInjector(this.contextProvider);
    this.permissionsTesterProvider = ScopedProvider.create(PermissionsTesterFactory.newFactory(this.permissionsTesterMembersInjector));
    // The first argument is a no-op injector typed for StateNotifier<Void>, so nothing is injected
    // at that level. The other seven providers must already be assigned, including
    // permissionsTesterProvider from the line above.
    this.serviceMapManagerMembersInjector =
        ServiceMapMembersInjector.create(MembersInjectors.<StateNotifier<Void>>noOp(), this.httpUtilProvider, this.sdkInfoProvider, this.sdkVersionTrackerProvider, this.threadManagerProvider,this.defaultTemplateProvider , this.tornetroPreferencesProvider, this.permissionsTesterProvider);
    this.serviceMapManagerProvider = ScopedProvider.create(ServiceMapManagerFactory.create(this.serviceMapManagerMembersInjector));
    this.transmitSchedulerMembersInjector =
        TransmitSchedulerMembersInjector.create(this.sdkInfoProvider, SystemClockFactory.asFactory(), this.policyManagerProvider, this.permissionsTesterProvider);
    this.transmitSchedulerProvider = ScopedProvider.create(TransmitSchedulerFactory.create(this.transmitSchedulerMembersInjector));

    // SpotConstantsLoader needs eight providers, among them serviceMapManagerProvider and
    // transmitSchedulerProvider, so it cannot move above either one.
    this.spotConstantsLoaderMembersInjector =
        SpotConstantsLoaderMembersInjector.create(this.contextProvider, this.packageManagerProvider, this.sdkInfoProvider, this.defaultTemplateProvider, this.tornetroPreferencesProvider, this.policyManagerProvider, this.serviceMapManagerProvider, this.transmitSchedulerProvider);
    this.spotConstantsLoaderProvider =
        ScopedProvider.create(SpotConstantsLoaderFactory.create(this.spotConstantsLoaderMembersInjector));
    // A no-op injector typed for ActionTable is passed for that level. Only SDK info is injected
    // into ActionReportTable.
    this.actionReportTableMembersInjector = ActionReportTableMembersInjector.create(MembersInjectors.<ActionTable>noOp(), this.sdkInfoProvider);
    this.actionReportTableProvider = ScopedProvider.create(ActionReportTableFactory.create(this.actionReportTableMembersInjector));
    this.errorsTableProvider = ScopedProvider.create(ErrorsTableFactory.create(MembersInjectors.<ErrorsTable>noOp()));
    // The database initializer here comes from DefaultStorageFactory with
    // builder.defaultStorageModule. It receives only the action-report and errors tables, because
    // this graph has no last-serve-time table.
    this.databaseInitializerProvider = ScopedProvider.create(DefaultStorageFactory.create(builder.defaultStorageModule, this.contextProvider, this.actionReportTableProvider, this.errorsTableProvider));
    // ErrorRecorder writes into the scoped errors table. FileLogger then takes
    // errorRecorderProvider, so these lines keep their order.
    this.errorRecorderProvider = ScopedProvider.create(ErrorRecorderFactory.create(this.errorsTableProvider, this.threadManagerProvider, SystemClockFactory.asFactory()));
    this.fileLoggerProvider =
        ScopedProvider.create(FileLoggerFactory.create(this.threadManagerProvider, SystemClockFactory.asFactory(), this.errorRecorderProvider, this.contextProvider));
    this.versionTrackerProvider = ScopedProvider.create(VersionTrackerFactory.create(this.packageManagerProvider, this.contextProvider, this.tornetroPreferencesProvider));
    this.gcmRegistrationStoreProvider = ScopedProvider.create(GcmRegistrationStoreFactory.create(this.tornetroPreferencesProvider));
    // ReportSubmitter takes a no-op injector and fourteen providers, among them
    // serviceMapManagerProvider, httpUtilProvider and clientServerTimeTrackerProvider. The device
    // and usage reporters below depend on it.
    this.reportSubmitterProvider =
        ScopedProvider.create(ReportSubmitterFactory.create(MembersInjectors.<ReportSubmitter>noOp(), this.fileLoggerProvider, this.actionReportTableProvider, this.installIdProviderProvider, this.deviceInfoProvider, this.sdkInfoProvider, this.valueStoreProvider, this.versionTrackerProvider, SystemClockFactory.asFactory(), this.threadManagerProvider, this.serviceMapManagerProvider, this.gcmRegistrationStoreProvider, this.httpUtilProvider, this.tornetroPreferencesProvider, this.clientServerTimeTrackerProvider));
    this.telephonyManagerProvider = ScopedProvider.create(TelephonyManagerFactory.create(builder.androidModule));
    this.wifiManagerProvider = ScopedProvider.create(WifiManagerFactory.create(builder.androidModule));
    this.connectivityManagerProvider = ScopedProvider.create(ConnectivityManagerFactory.create(builder.androidModule));
    // NetworkScoreParams is injected only with policyManagerProvider. NetworkMonitor and SdkCore
    // both read it.
    this.networkScoreParamsMembersInjector =
        NetworkScoreParamsInjector.create(this.policyManagerProvider);
    this.networkScoreParamsProvider =
        ScopedProvider.create(
            NetworkScoreParamsFactory.create(
                this.networkScoreParamsMembersInjector));
    // NetworkMonitor needs the three system-service providers assigned just above, plus the
    // permissions tester, network score params, device info and SDK info.
    this.networkMonitorMembersInjector = NetworkMonitorInjector.create(this.telephonyManagerProvider, this.wifiManagerProvider, this.connectivityManagerProvider, this.permissionsTesterProvider, this.networkScoreParamsProvider, this.deviceInfoProvider, this.sdkInfoProvider);
    this.networkMonitorProvider = ScopedProvider.create(NetworkMonitorFactory.create(this.networkMonitorMembersInjector));
    // DsrPrefs gets a no-op injector and the context. SensorResults, SensorSampler and
    // DeviceReportCollector share this one scoped instance.
    this.dsrPrefsProvider =
        ScopedProvider.create(DsrPrefsFactory.create(MembersInjectors.<DsrPrefs>noOp(), this.contextProvider));
    this.sensorResultsMembersInjector = SensorResultsMembersInjector.create(this.dsrPrefsProvider);
    this.sensorResultsProvider = ScopedProvider.create(SensorResultsFactory.create(this.sensorResultsMembersInjector));
    this.sensorManagerProvider = ScopedProvider.create(SensorManagerFactory.create(builder.androidModule));
    // SensorSampler needs sensorResultsProvider and sensorManagerProvider, so it follows both.
    this.sensorSamplerMembersInjector = SensorSamplerMembersInjector.create(this.sensorResultsProvider, this.sensorManagerProvider, this.deviceInfoProvider, SystemClockFactory.asFactory(), this.dsrPrefsProvider);
    this.sensorSamplerProvider =
        ScopedProvider.create(SensorSamplerFactory.create(this.sensorSamplerMembersInjector));
    // DeviceReportCollector is filled through ConfigMembersInjector with eleven providers,
    // including reportSubmitterProvider, sensorSamplerProvider and networkMonitorProvider, which
    // must all be assigned first.
    this.deviceReportCollectorMembersInjector =
        ConfigMembersInjector.create(this.reportSubmitterProvider, this.sensorResultsProvider, this.deviceInfoProvider, this.sensorSamplerProvider, this.dsrPrefsProvider, SystemClockFactory.asFactory(), this.powerManagerProvider, this.policyManagerProvider, this.permissionsTesterProvider, this.contextProvider, this.networkMonitorProvider);
    this.deviceReportCollectorProvider = ScopedProvider.create(DeviceReportCollectorFactory.create(this.deviceReportCollectorMembersInjector));
    // UsageReporter takes deviceReportCollectorProvider, the last of its inputs to be assigned.
    this.usageReporterMembersInjector =
        UsageReporterMembersInjector.create(this.reportSubmitterProvider, this.networkMonitorProvider, SystemClockFactory.asFactory(), this.deviceInfoProvider, this.deviceReportCollectorProvider);
    this.usageReporterProvider = ScopedProvider.create(UsageReporterFactory.create(this.usageReporterMembersInjector));

    // ReportsTransmitter's factory takes its five providers directly, with no separate members
    // injector.
    this.reportsTransmitterProvider =
        ScopedProvider.create(
            ReportsTransmitterFactory.create(
                this.contextProvider,
                this.tornetroPreferencesProvider,
                SystemClockFactory.asFactory(),
                this.policyManagerProvider,
                this.sdkInfoProvider));
    // Logger writes through fileLoggerProvider. LogConfigurator then needs loggerProvider, so the
    // four logger lines keep this order.
    this.loggerMembersInjector =
        LoggerMembersInjector.create(this.fileLoggerProvider, SystemClockFactory.asFactory());
    this.loggerProvider =
        ScopedProvider.create(LoggerFactory.create(this.loggerMembersInjector));
    this.logConfiguratorMembersInjector =
        LogConfiguratorMembersInjector.create(SystemClockFactory.asFactory(), this.policyManagerProvider, this.loggerProvider);
    this.logConfiguratorProvider =
        ScopedProvider.create(
            LogConfiguratorFactory.create(
                this.logConfiguratorMembersInjector));
    // SdkCore's injector gathers the same fifteen providers as in SdkComponent. This is why
    // SdkCore is assigned after every one of them, near the end of initialize.
    this.sdkCoreMembersInjector =
        SdkCoreMembersInjector.create(
            this.spotConstantsLoaderProvider,
            this.serviceMapManagerProvider,
            this.databaseInitializerProvider,
            this.valueStoreProvider,
            this.usageReporterProvider,
            this.threadManagerProvider,
            this.sdkInfoProvider,
            this.networkScoreParamsProvider,
            this.policyManagerProvider,
            this.deviceInfoProvider,
            this.defaultTemplateProvider,
            this.reportsTransmitterProvider,
            this.transmitSchedulerProvider,
            this.logConfiguratorProvider,
            this.clientServerTimeTrackerProvider);
    this.sdkCoreProvider = ScopedProvider.create(SdkCoreFactory.create(this.sdkCoreMembersInjector));
    // ErrorReporter shares errorsTableProvider with ErrorRecorder, so reports read from the same
    // scoped table instance that errors are recorded into.
    this.errorReporterProvider =
        ScopedProvider.create(
            ErrorReporterFactory.create(
                MembersInjectors.<ErrorReporter>noOp(), this.errorsTableProvider, SystemClockFactory.asFactory(), this.fileLoggerProvider, this.installIdProviderProvider, this.deviceInfoProvider, this.sdkInfoProvider, this.valueStoreProvider, this.versionTrackerProvider, this.serviceMapManagerProvider, this.httpUtilProvider, this.gcmRegistrationStoreProvider, this.clientServerTimeTrackerProvider));
    // DebugLogReporter is assigned last and reads logConfiguratorProvider and fileLoggerProvider,
    // both assigned above.
    this.debugLogReporterProvider =
        ScopedProvider.create(
            DebugLogReporterFactory.create(
                MembersInjectors.<DebugLogReporter>noOp(), this.logConfiguratorProvider, this.fileLoggerProvider, this.serviceMapManagerProvider, this.httpUtilProvider));

  }

  /**
   * Each getter returns the ScopedProvider's cached instance. The first call builds it and any
   * dependencies not yet built, and later calls return the same object.
   */
  @Override
  public SdkCore getSdkCore() {
    // A first call builds SdkCore and, through its injector, the fifteen providers it was wired
    // with, unless another getter has already built them.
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
  public ReportSubmitter getReportSubmitter() {
    return reportSubmitterProvider.get();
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
   * Collects the modules for one component. Only androidModule has a setter, and build() fills in
   * the other two.
   */
  public static final class Builder {
    private SystemServicesModule androidModule;
    private ConfigModule configModule;
    private DefaultStorageModule defaultStorageModule;

    private Builder() {}

    /**
     * Each call returns a new SdkComponentBuilder, with its own set of scoped instances. A second
     * build reuses the default config and storage modules that the first call stored in this
     * Builder.
     */
    public SdkReporterComponent build() {
      // Rejects a missing system-service module, because Context and every Android manager
      // provider read it.
      if (androidModule == null) {
        throw new IllegalStateException("androidModule must be set");
      }
      // An unset config module becomes a default-constructed one, which feeds valueStoreProvider.
      if (configModule == null) {
        this.configModule = new ConfigModule();
      }
      // An unset default-storage module becomes a default-constructed one, which feeds the
      // database initializer.
      if (defaultStorageModule == null) {
        this.defaultStorageModule = new DefaultStorageModule();
      }
      return new SdkComponentBuilder(this);
    }

    /**
     * Despite its name, this only records the system-service module. A null argument fails at once
     * with NullPointerException, a later call replaces an earlier module, and returning this
     * allows chaining into build().
     */
    public Builder initialize(SystemServicesModule androidModule) {
      if (androidModule == null) {
        throw new NullPointerException("androidModule");
      }
      this.androidModule = androidModule;
      return this;
    }
  }
}
