/*
 * Dagger factory for ErrorReporter. It holds a provider for each of the twelve constructor
 * dependencies, plus a members injector. Each get call pulls one value from every provider and
 * passes them to the constructor in its declared order. It then runs the members injector on the
 * new object before returning it; create is a static wrapper around the constructor.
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
import net.tornetro.sdk.utils.versions.VersionTracker;

public final class ErrorReporterFactory implements Factory<ErrorReporter> {
  /**
   * Applied after construction to fill any injected fields or methods of ErrorReporter and its
   * superclasses; the constructor alone covers the declared dependencies.
   */
  private final MembersInjector<ErrorReporter> membersInjector;

  /**
   * Field names mirror the ErrorReporter constructor parameters, so each provider feeds the
   * argument of the same name.
   */
  private final Provider<ErrorsTable> errorsTableProvider;

  private final Provider<SystemClock> clockProvider;

  private final Provider<FileLogger> loggerInstanceProvider;

  private final Provider<InstallIdProvider> userProfileProvider;

  private final Provider<DeviceInfo> deviceInfoProvider;

  private final Provider<SdkInfo> sdkInfoProvider;

  private final Provider<ValueStore> publisherInfoProvider;

  private final Provider<VersionTracker> appVersionHelperProvider;

  private final Provider<ServiceMapManager> serviceMapProvider;

  private final Provider<HttpUtil> httpUtilProvider;

  private final Provider<GcmRegistrationStore> gcmRegistrationIdProvider;

  private final Provider<ClientServerTimeTracker> clientServerTimeOffsetTrackerProvider;

  /**
   * Parameters appear in the same order as the fields and as the arguments of create.
   */
  public ErrorReporterFactory(MembersInjector<ErrorReporter> membersInjector,
      Provider<ErrorsTable> errorsTableProvider, Provider<SystemClock> clockProvider,
      Provider<FileLogger> loggerInstanceProvider, Provider<InstallIdProvider> userProfileProvider,
      Provider<DeviceInfo> deviceInfoProvider, Provider<SdkInfo> sdkInfoProvider,
      Provider<ValueStore> publisherInfoProvider, Provider<VersionTracker> appVersionHelperProvider,
      Provider<ServiceMapManager> serviceMapProvider, Provider<HttpUtil> httpUtilProvider,
      Provider<GcmRegistrationStore> gcmRegistrationIdProvider,
      Provider<ClientServerTimeTracker> clientServerTimeOffsetTrackerProvider) {  
    // Each provider is checked before it is stored, but only when assertions are enabled. With
    // assertions off, a null reaches get and fails there with a NullPointerException.
    assert membersInjector != null;
    this.membersInjector = membersInjector;
    assert errorsTableProvider != null;
    this.errorsTableProvider = errorsTableProvider;
    assert clockProvider != null;
    this.clockProvider = clockProvider;
    assert loggerInstanceProvider != null;
    this.loggerInstanceProvider = loggerInstanceProvider;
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
    assert serviceMapProvider != null;
    this.serviceMapProvider = serviceMapProvider;
    assert httpUtilProvider != null;
    this.httpUtilProvider = httpUtilProvider;
    assert gcmRegistrationIdProvider != null;
    this.gcmRegistrationIdProvider = gcmRegistrationIdProvider;
    assert clientServerTimeOffsetTrackerProvider != null;
    this.clientServerTimeOffsetTrackerProvider = clientServerTimeOffsetTrackerProvider;
  }

  @Override
  public ErrorReporter get() {
    // Argument order follows the ErrorReporter constructor, which takes the errors table and clock
    // ahead of the logger. Every parameter has a distinct type, so a wrong order fails to compile.
    ErrorReporter instance =
        new ErrorReporter(
            errorsTableProvider.get(), 
            clockProvider.get(), 
            loggerInstanceProvider.get(), 
            userProfileProvider.get(), 
            deviceInfoProvider.get(), 
            sdkInfoProvider.get(), 
            publisherInfoProvider.get(), 
            appVersionHelperProvider.get(), 
            serviceMapProvider.get(), 
            httpUtilProvider.get(), 
            gcmRegistrationIdProvider.get(), 
            clientServerTimeOffsetTrackerProvider.get());
    // Member injection runs after the constructor returns, so injected members are not yet set
    // while the constructor runs.
    membersInjector.injectMembers(instance);
    return instance;
  }

  /**
   * Static entry point that forwards all thirteen arguments to the constructor, in the same order.
   */
  public static Factory<ErrorReporter> create(
      MembersInjector<ErrorReporter> membersInjector, Provider<ErrorsTable> errorsTableProvider,
      Provider<SystemClock> clockProvider, Provider<FileLogger> loggerInstanceProvider,
      Provider<InstallIdProvider> userProfileProvider, Provider<DeviceInfo> deviceInfoProvider,
      Provider<SdkInfo> sdkInfoProvider, Provider<ValueStore> publisherInfoProvider,
      Provider<VersionTracker> appVersionHelperProvider, Provider<ServiceMapManager> serviceMapProvider,
      Provider<HttpUtil> httpUtilProvider, Provider<GcmRegistrationStore> gcmRegistrationIdProvider,
      Provider<ClientServerTimeTracker> clientServerTimeOffsetTrackerProvider) {  
    return new ErrorReporterFactory(
        membersInjector, 
        errorsTableProvider, 
        clockProvider, 
        loggerInstanceProvider, 
        userProfileProvider, 
        deviceInfoProvider, 
        sdkInfoProvider, 
        publisherInfoProvider, 
        appVersionHelperProvider, 
        serviceMapProvider, 
        httpUtilProvider, 
        gcmRegistrationIdProvider, 
        clientServerTimeOffsetTrackerProvider);
  }
}
