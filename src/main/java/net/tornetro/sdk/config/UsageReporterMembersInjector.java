/*
 * Dagger members injector for UsageReporter. It sets each of the five injected fields from a
 * matching provider, with no supertype step, and UsageReporterFactory calls it right after
 * constructing the instance.
 */
package net.tornetro.sdk.config;

import dagger.MembersInjector;

import javax.inject.Provider;

import net.tornetro.sdk.network.NetworkMonitor;
import net.tornetro.sdk.reports.ReportSubmitter;
import net.tornetro.sdk.utils.DeviceInfo;
import net.tornetro.sdk.utils.SystemClock;

public final class UsageReporterMembersInjector implements MembersInjector<UsageReporter> {
  private final Provider<ReportSubmitter> reporterProvider;
  private final Provider<NetworkMonitor> networkStatsProvider;
  private final Provider<SystemClock> clockProvider;
  private final Provider<DeviceInfo> deviceInfoProvider;
  private final Provider<DeviceReportCollector> deviceStatusReportsProvider;

  public UsageReporterMembersInjector(Provider<ReportSubmitter> reporterProvider, Provider<NetworkMonitor> networkStatsProvider, Provider<SystemClock> clockProvider, Provider<DeviceInfo> deviceInfoProvider, Provider<DeviceReportCollector> deviceStatusReportsProvider)  {  
    // Checked only when assertions are enabled; otherwise a null provider surfaces as a
    // NullPointerException in injectMembers.
    assert reporterProvider != null;
    this.reporterProvider = reporterProvider;
    assert networkStatsProvider != null;
    this.networkStatsProvider = networkStatsProvider;
    assert clockProvider != null;
    this.clockProvider = clockProvider;
    assert deviceInfoProvider != null;
    this.deviceInfoProvider = deviceInfoProvider;
    assert deviceStatusReportsProvider != null;
    this.deviceStatusReportsProvider = deviceStatusReportsProvider;
  }

  @Override
  public void injectMembers(UsageReporter instance) {  
    if (instance == null) {
      // Rejects a null instance before any provider is queried.
      throw new NullPointerException("Cannot inject members into a null reference");
    }    
    // Each call asks every provider again; direct assignment relies on these fields being
    // package-visible in UsageReporter.
    instance.reporter  = reporterProvider.get();   
    instance.networkStats  = networkStatsProvider.get();   
    instance.clock  = clockProvider.get();   
    instance.deviceInfo  = deviceInfoProvider.get();   
    instance.deviceStatusReports  = deviceStatusReportsProvider.get();
  } 

  /**
   * Static entry point taking the providers in the same order as the constructor.
   */
  public static MembersInjector<UsageReporter> create(Provider<ReportSubmitter> reporterProvider, Provider<NetworkMonitor> networkStatsProvider, Provider<SystemClock> clockProvider, Provider<DeviceInfo> deviceInfoProvider, Provider<DeviceReportCollector> deviceStatusReportsProvider)  {      
    return new UsageReporterMembersInjector(reporterProvider, networkStatsProvider, clockProvider, deviceInfoProvider, deviceStatusReportsProvider);
  }

}
