/*
 * Fills the dependency fields of a DeviceReportCollector from eleven javax.inject providers. The
 * providers are captured once at construction, either directly or through the static create
 * method, and are never replaced. Each injectMembers call asks every provider for a value and
 * writes it into the matching field of the given collector. Whether two collectors share an object
 * depends on how each provider scopes its values. Some field names differ from the provider names:
 * the PolicyManager goes into scheduler and the NetworkMonitor goes into wifiInfo.
 */
package net.tornetro.sdk.config;

import android.content.Context;
import android.os.PowerManager;

import dagger.MembersInjector;

import javax.inject.Provider;

import net.tornetro.sdk.network.NetworkMonitor;
import net.tornetro.sdk.reports.ReportSubmitter;
import net.tornetro.sdk.utils.DeviceInfo;
import net.tornetro.sdk.utils.PermissionsTester;
import net.tornetro.sdk.utils.SystemClock;

/**
 * Never constructs a collector. It only assigns fields on one that already exists.
 */
public final class ConfigMembersInjector implements MembersInjector<DeviceReportCollector> {
  private final Provider<ReportSubmitter> reporter;
  private final Provider<SensorResults> sensorsResults;
  private final Provider<DeviceInfo> deviceInfo;
  private final Provider<SensorSampler> sensingUtility;
  private final Provider<DsrPrefs> deviceStatusReportsPrefs;
  private final Provider<SystemClock> clock;
  private final Provider<PowerManager> powerManager;
  private final Provider<PolicyManager> policy;
  private final Provider<PermissionsTester> permissionsTester;
  private final Provider<Context> context;
  private final Provider<NetworkMonitor> networkStats;

  /**
   * Stores the providers without calling them, so no dependency is created until injectMembers
   * runs.
   */
  public ConfigMembersInjector(
      Provider<ReportSubmitter> reporterProvider,
      Provider<SensorResults> sensorsResultsProvider,
      Provider<DeviceInfo> deviceInfoProvider,
      Provider<SensorSampler> sensingUtilityProvider,
      Provider<DsrPrefs> deviceStatusReportsPrefsProvider,
      Provider<SystemClock> clockProvider,
      Provider<PowerManager> powerManagerProvider,
      Provider<PolicyManager> policyProvider,
      Provider<PermissionsTester> permissionsTesterProvider,
      Provider<Context> contextProvider,
      Provider<NetworkMonitor> networkStatsProvider) {
    // These checks are Java assert statements, so they run only when assertions are enabled.
    // Otherwise a null provider is stored and fails later with a NullPointerException at its get()
    // call.
    assert reporterProvider != null;
    this.reporter = reporterProvider;
    assert sensorsResultsProvider != null;
    this.sensorsResults = sensorsResultsProvider;
    assert deviceInfoProvider != null;
    this.deviceInfo = deviceInfoProvider;
    assert sensingUtilityProvider != null;
    this.sensingUtility = sensingUtilityProvider;
    assert deviceStatusReportsPrefsProvider != null;
    this.deviceStatusReportsPrefs = deviceStatusReportsPrefsProvider;
    assert clockProvider != null;
    this.clock = clockProvider;
    assert powerManagerProvider != null;
    this.powerManager = powerManagerProvider;
    assert policyProvider != null;
    this.policy = policyProvider;
    assert permissionsTesterProvider != null;
    this.permissionsTester = permissionsTesterProvider;
    assert contextProvider != null;
    this.context = contextProvider;
    assert networkStatsProvider != null;
    this.networkStats = networkStatsProvider;
  }

  @Override
  public void injectMembers(DeviceReportCollector instance) {
    // A null target is rejected before any provider is called.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Each provider is queried once per call, in this order. If one throws, the fields before it
    // keep their new values and the later fields are left untouched.
    instance.reporter = reporter.get();
    instance.sensors = sensorsResults.get();
    instance.deviceInfo = deviceInfo.get();
    instance.sensingCycle = sensingUtility.get();
    instance.prefs = deviceStatusReportsPrefs.get();
    instance.clock = clock.get();
    instance.powerManager = powerManager.get();
    instance.scheduler = policy.get();
    instance.permissions = permissionsTester.get();
    instance.context = context.get();
    instance.wifiInfo = networkStats.get();
  }

  /**
   * Forwards all eleven providers to the constructor in the same order and returns the injector
   * typed as the interface.
   */
  public static MembersInjector<DeviceReportCollector> create(
      Provider<ReportSubmitter> reporterProvider,
      Provider<SensorResults> sensorsResultsProvider,
      Provider<DeviceInfo> deviceInfoProvider,
      Provider<SensorSampler> sensingUtilityProvider,
      Provider<DsrPrefs> deviceStatusReportsPrefsProvider,
      Provider<SystemClock> clockProvider,
      Provider<PowerManager> powerManagerProvider,
      Provider<PolicyManager> policyProvider,
      Provider<PermissionsTester> permissionsTesterProvider,
      Provider<Context> contextProvider,
      Provider<NetworkMonitor> networkStatsProvider) {
    return new ConfigMembersInjector(
        reporterProvider,
        sensorsResultsProvider,
        deviceInfoProvider,
        sensingUtilityProvider,
        deviceStatusReportsPrefsProvider,
        clockProvider,
        powerManagerProvider,
        policyProvider,
        permissionsTesterProvider,
        contextProvider,
        networkStatsProvider);
  }
}
