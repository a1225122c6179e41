/*
 * Fills the fifteen @Inject fields of an SdkCore, holding one Provider per field. The constructor
 * and create only store the providers. Each get() call happens in injectMembers, once per field
 * for each injection. Whether repeated injections share an object is decided by each binding's
 * scope, not by this class.
 */
package net.tornetro.sdk.api;

import dagger.MembersInjector;

import javax.inject.Provider;

import net.tornetro.sdk.config.ClientServerTimeTracker;
import net.tornetro.sdk.config.PolicyManager;
import net.tornetro.sdk.config.ServiceMapManager;
import net.tornetro.sdk.config.SdkInfo;
import net.tornetro.sdk.config.SpotConstantsLoader;
import net.tornetro.sdk.config.UsageReporter;
import net.tornetro.sdk.config.ValueStore;
import net.tornetro.sdk.config.template.DefaultTemplate;
import net.tornetro.sdk.database.DatabaseInitializer;
import net.tornetro.sdk.network.NetworkScoreParams;
import net.tornetro.sdk.network.ReportsTransmitter;
import net.tornetro.sdk.network.TransmitScheduler;
import net.tornetro.sdk.utils.DeviceInfo;
import net.tornetro.sdk.utils.LogConfigurator;
import net.tornetro.sdk.utils.threads.ThreadManager;

public final class SdkCoreMembersInjector implements MembersInjector<SdkCore> {
  /**
   * The fields are listed in the same order as the matching fields in SdkCore; each one supplies
   * exactly one of them.
   */
  private final Provider<SpotConstantsLoader> spotConstantsLoaderProvider;

  private final Provider<ServiceMapManager> serviceMapProvider;

  private final Provider<DatabaseInitializer> databaseManagerProvider;

  private final Provider<ValueStore> publisherInfoProvider;

  private final Provider<UsageReporter> usagesProvider;

  private final Provider<ThreadManager> threadsProvider;

  private final Provider<SdkInfo> sdkInfoProvider;

  private final Provider<NetworkScoreParams> networkScoreParamsProvider;

  private final Provider<PolicyManager> policyProvider;

  private final Provider<DeviceInfo> deviceInfoProvider;

  private final Provider<DefaultTemplate> systemParamsProvider;

  private final Provider<ReportsTransmitter> reportsTransmitterProvider;

  private final Provider<TransmitScheduler> transmitSchedulerProvider;

  private final Provider<LogConfigurator> logConfiguratorProvider;

  private final Provider<ClientServerTimeTracker> clientServerTimeOffsetTrackerProvider;

  /**
   * Each parameter has a different Provider type, so passing arguments in the wrong order is a
   * compile error instead of a wrong injection.
   */
  public SdkCoreMembersInjector(
      Provider<SpotConstantsLoader> spotConstantsLoaderProvider,
      Provider<ServiceMapManager> serviceMapProvider,
      Provider<DatabaseInitializer> databaseManagerProvider,
      Provider<ValueStore> publisherInfoProvider,
      Provider<UsageReporter> usagesProvider,
      Provider<ThreadManager> threadsProvider,
      Provider<SdkInfo> sdkInfoProvider,
      Provider<NetworkScoreParams> networkScoreParamsProvider,
      Provider<PolicyManager> policyProvider,
      Provider<DeviceInfo> deviceInfoProvider,
      Provider<DefaultTemplate> systemParamsProvider,
      Provider<ReportsTransmitter> reportsTransmitterProvider,
      Provider<TransmitScheduler> transmitSchedulerProvider,
      Provider<LogConfigurator> logConfiguratorProvider,
      Provider<ClientServerTimeTracker> clientServerTimeOffsetTrackerProvider) {
    // These asserts run only when assertions are enabled; otherwise a null provider is stored here
    // and fails later with a NullPointerException at its get() call in injectMembers.
    assert spotConstantsLoaderProvider != null;
    this.spotConstantsLoaderProvider = spotConstantsLoaderProvider;
    assert serviceMapProvider != null;
    this.serviceMapProvider = serviceMapProvider;
    assert databaseManagerProvider != null;
    this.databaseManagerProvider = databaseManagerProvider;
    assert publisherInfoProvider != null;
    this.publisherInfoProvider = publisherInfoProvider;
    assert usagesProvider != null;
    this.usagesProvider = usagesProvider;
    assert threadsProvider != null;
    this.threadsProvider = threadsProvider;
    assert sdkInfoProvider != null;
    this.sdkInfoProvider = sdkInfoProvider;
    assert networkScoreParamsProvider != null;
    this.networkScoreParamsProvider = networkScoreParamsProvider;
    assert policyProvider != null;
    this.policyProvider = policyProvider;
    assert deviceInfoProvider != null;
    this.deviceInfoProvider = deviceInfoProvider;
    assert systemParamsProvider != null;
    this.systemParamsProvider = systemParamsProvider;
    assert reportsTransmitterProvider != null;
    this.reportsTransmitterProvider = reportsTransmitterProvider;
    assert transmitSchedulerProvider != null;
    this.transmitSchedulerProvider = transmitSchedulerProvider;
    assert logConfiguratorProvider != null;
    this.logConfiguratorProvider = logConfiguratorProvider;
    assert clientServerTimeOffsetTrackerProvider != null;
    this.clientServerTimeOffsetTrackerProvider = clientServerTimeOffsetTrackerProvider;
  }

  @Override
  public void injectMembers(SdkCore instance) {
    // Gives a clear message instead of failing on the first field assignment.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Fields are set one at a time in declaration order; if a provider throws, the fields before
    // it are already assigned and the ones after it stay null.
    instance.spotConstantsLoader = spotConstantsLoaderProvider.get();
    instance.serviceMap = serviceMapProvider.get();
    instance.databaseManager = databaseManagerProvider.get();
    instance.publisherInfo = publisherInfoProvider.get();
    instance.usages = usagesProvider.get();
    instance.threads = threadsProvider.get();
    instance.sdkInfo = sdkInfoProvider.get();
    instance.networkScoreParams = networkScoreParamsProvider.get();
    instance.policy = policyProvider.get();
    instance.deviceInfo = deviceInfoProvider.get();
    instance.systemParams = systemParamsProvider.get();
    instance.reportsTransmitter = reportsTransmitterProvider.get();
    instance.transmitScheduler = transmitSchedulerProvider.get();
    instance.logConfigurator = logConfiguratorProvider.get();
    instance.clientServerTimeOffsetTracker = clientServerTimeOffsetTrackerProvider.get();
  }

  /**
   * Static entry point that only forwards to the constructor, with the same parameter order.
   */
  public static MembersInjector<SdkCore> create(
      Provider<SpotConstantsLoader> spotConstantsLoaderProvider,
      Provider<ServiceMapManager> serviceMapProvider,
      Provider<DatabaseInitializer> databaseManagerProvider,
      Provider<ValueStore> publisherInfoProvider,
      Provider<UsageReporter> usagesProvider,
      Provider<ThreadManager> threadsProvider,
      Provider<SdkInfo> sdkInfoProvider,
      Provider<NetworkScoreParams> networkScoreParamsProvider,
      Provider<PolicyManager> policyProvider,
      Provider<DeviceInfo> deviceInfoProvider,
      Provider<DefaultTemplate> systemParamsProvider,
      Provider<ReportsTransmitter> reportsTransmitterProvider,
      Provider<TransmitScheduler> transmitSchedulerProvider,
      Provider<LogConfigurator> logConfiguratorProvider,
      Provider<ClientServerTimeTracker> clientServerTimeOffsetTrackerProvider) {
    return new SdkCoreMembersInjector(
        spotConstantsLoaderProvider,
        serviceMapProvider,
        databaseManagerProvider,
        publisherInfoProvider,
        usagesProvider,
        threadsProvider,
        sdkInfoProvider,
        networkScoreParamsProvider,
        policyProvider,
        deviceInfoProvider,
        systemParamsProvider,
        reportsTransmitterProvider,
        transmitSchedulerProvider,
        logConfiguratorProvider,
        clientServerTimeOffsetTrackerProvider);
  }
}
