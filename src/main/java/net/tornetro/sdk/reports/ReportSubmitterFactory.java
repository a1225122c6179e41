/*
 * Dagger factory for ReportSubmitter: it keeps a members injector plus one provider per
 * constructor argument, fourteen in all. newInstance asks every provider for a value once, passes
 * them by position to the ReportSubmitter constructor, then runs the members injector on the
 * result. get just calls newInstance, so each call creates a new submitter, and the static create
 * method forwards its arguments unchanged to the constructor.
 */
package net.tornetro.sdk.reports;

import dagger.MembersInjector;
import dagger.internal.Factory;

import javax.inject.Provider;

import net.tornetro.sdk.config.ClientServerTimeTracker;
import net.tornetro.sdk.config.InstallIdProvider;
import net.tornetro.sdk.config.SdkInfo;
import net.tornetro.sdk.config.ServiceMapManager;
import net.tornetro.sdk.config.ValueStore;
import net.tornetro.sdk.utils.DeviceInfo;
import net.tornetro.sdk.utils.FileLogger;
import net.tornetro.sdk.utils.GcmRegistrationStore;
import net.tornetro.sdk.utils.HttpUtil;
import net.tornetro.sdk.utils.SystemClock;
import net.tornetro.sdk.utils.TornetroPreferences;
import net.tornetro.sdk.utils.threads.ThreadManager;
import net.tornetro.sdk.utils.versions.VersionTracker;

public final  class ReportSubmitterFactory
    implements Factory {
  /**
   * Applied in newInstance after construction; fields it sets are not yet available inside the
   * ReportSubmitter constructor.
   */
  private final MembersInjector<ReportSubmitter> membersInjector;
  private final Provider<FileLogger> loggerProvider;
  /**
   * Supplies the table that the submitter returns from getTable and stores every report in.
   */
  private final Provider<ActionReportTable> reportsTableProvider;
  /**
   * The one value obtained here serves both the TableReporter superclass and the submitter's own
   * user id comparison.
   */
  private final Provider<InstallIdProvider> userProfileProvider;
  private final Provider<DeviceInfo> deviceInfoProvider;
  private final Provider<SdkInfo> sdkInfoProvider;
  private final Provider<ValueStore> publisherInfoProvider;
  private final Provider<VersionTracker> appVersionHelperProvider;
  private final Provider<SystemClock> clockProvider;
  /**
   * Supplies the ThreadManager that runs each submitReport job off the caller's thread.
   */
  private final Provider<ThreadManager> threadsProvider;
  private final Provider<ServiceMapManager> serviceMapProvider;
  private final Provider<GcmRegistrationStore> gcmRegistrationIdProvider;
  private final Provider<HttpUtil> httpUtilProvider;
  /**
   * The ReportSubmitter constructor reads the saved user id from these preferences, so the value
   * must be usable when newInstance runs.
   */
  private final Provider<TornetroPreferences> prefsProvider;
  private final Provider<ClientServerTimeTracker> clientServerTimeOffsetTrackerProvider;
  public ReportSubmitterFactory(
      MembersInjector<ReportSubmitter> membersInjector, 
          Provider<FileLogger> loggerProvider, 
          Provider<ActionReportTable> reportsTableProvider, 
          Provider<InstallIdProvider> userProfileProvider, 
          Provider<DeviceInfo> deviceInfoProvider, 
          Provider<SdkInfo> sdkInfoProvider, 
          Provider<ValueStore> publisherInfoProvider, 
          Provider<VersionTracker> appVersionHelperProvider, 
          Provider<SystemClock> clockProvider, 
          Provider<ThreadManager> threadsProvider, 
          Provider<ServiceMapManager> serviceMapProvider, 
          Provider<GcmRegistrationStore> gcmRegistrationIdProvider, 
          Provider<HttpUtil> httpUtilProvider, 
          Provider<TornetroPreferences> prefsProvider, 
          Provider<ClientServerTimeTracker> clientServerTimeOffsetTrackerProvider
  ) {
      
    // Asserts check for null only when assertions are enabled; with them off, a null provider
    // surfaces as a NullPointerException at the first newInstance call.
    assert membersInjector != null;
    this.membersInjector = membersInjector;  
    assert loggerProvider != null;
    this.loggerProvider = loggerProvider;  
    assert reportsTableProvider != null;
    this.reportsTableProvider = reportsTableProvider;  
    assert userProfileProvider != null;
    this.userProfileProvider = userProfileProvider;  
    assert deviceInfoProvider != null;
    this.deviceInfoProvider = deviceInfoProvider;  
    assert sdkInfoProvider != null;
    this.sdkInfoProvider = sdkInfoProvider;  
    assert publisherInfoProvider != null;
    this.publisherInfoProvider = publisherInfoProvider;  
    assert appVersionHelperProvider != null;
    this.appVersionHelperProvider = appVersionHelperProvider;  
    assert clockProvider != null;
    this.clockProvider = clockProvider;  
    assert threadsProvider != null;
    this.threadsProvider = threadsProvider;  
    assert serviceMapProvider != null;
    this.serviceMapProvider = serviceMapProvider;  
    assert gcmRegistrationIdProvider != null;
    this.gcmRegistrationIdProvider = gcmRegistrationIdProvider;  
    assert httpUtilProvider != null;
    this.httpUtilProvider = httpUtilProvider;  
    assert prefsProvider != null;
    this.prefsProvider = prefsProvider;  
    assert clientServerTimeOffsetTrackerProvider != null;
    this.clientServerTimeOffsetTrackerProvider = clientServerTimeOffsetTrackerProvider; 
    
  }

  public ReportSubmitter newInstance() {
      
    // Argument order mirrors the ReportSubmitter constructor parameter list; each provider is
    // called once per new instance, so whether collaborators are shared depends on the providers.
    ReportSubmitter instance = new ReportSubmitter(loggerProvider.get(), reportsTableProvider.get(), userProfileProvider.get(), deviceInfoProvider.get(), sdkInfoProvider.get(), publisherInfoProvider.get(), appVersionHelperProvider.get(), clockProvider.get(), threadsProvider.get(), serviceMapProvider.get(), gcmRegistrationIdProvider.get(), httpUtilProvider.get(), prefsProvider.get(), clientServerTimeOffsetTrackerProvider.get()
    );
    // Injection runs only after the constructor has finished, including its read of the saved user
    // id.
    membersInjector.injectMembers(instance);
    return instance;
    
  }


  /**
   * No provider is called here; the arguments pass through in the order the constructor declares
   * them.
   */
  public static Factory<ReportSubmitter> create(MembersInjector<ReportSubmitter> membersInjector, 
          Provider<FileLogger> loggerProvider, 
          Provider<ActionReportTable> reportsTableProvider, 
          Provider<InstallIdProvider> userProfileProvider, 
          Provider<DeviceInfo> deviceInfoProvider, 
          Provider<SdkInfo> sdkInfoProvider, 
          Provider<ValueStore> publisherInfoProvider, 
          Provider<VersionTracker> appVersionHelperProvider, 
          Provider<SystemClock> clockProvider, 
          Provider<ThreadManager> threadsProvider, 
          Provider<ServiceMapManager> serviceMapProvider, 
          Provider<GcmRegistrationStore> gcmRegistrationIdProvider, 
          Provider<HttpUtil> httpUtilProvider, 
          Provider<TornetroPreferences> prefsProvider, 
          Provider<ClientServerTimeTracker> clientServerTimeOffsetTrackerProvider
  ) {
      
    return new ReportSubmitterFactory(membersInjector, loggerProvider, reportsTableProvider, userProfileProvider, deviceInfoProvider, sdkInfoProvider, publisherInfoProvider, appVersionHelperProvider, clockProvider, threadsProvider, serviceMapProvider, gcmRegistrationIdProvider, httpUtilProvider, prefsProvider, clientServerTimeOffsetTrackerProvider);
    
  }

  @Override
  public Object get() {
    // Each call builds and injects a separate ReportSubmitter; nothing is cached in this factory.
    return newInstance(); 
  }
}
