/*
 * Populates the twelve injected fields of a GcmRegistrar, one provider each. The constructor
 * stores the providers, and create is a static wrapper with the same parameter order.
 * injectMembers assigns one value per provider on each call, in declaration order. Several fields
 * carry names unlike their providers, so the mapping in injectMembers is the place to check when
 * adding or renaming a dependency. All twelve providers have distinct type arguments, so swapping
 * two constructor arguments is a type error rather than a silent misbinding.
 */
package net.tornetro.sdk.gcm;

import android.content.Context;

import dagger.MembersInjector;

import javax.inject.Provider;

import net.tornetro.sdk.config.InstallIdProvider;
import net.tornetro.sdk.config.ServiceMapManager;
import net.tornetro.sdk.config.ValueStore;
import net.tornetro.sdk.reports.ReportSubmitter;
import net.tornetro.sdk.utils.GcmRegistrationStore;
import net.tornetro.sdk.utils.GooglePlayServicesChecker;
import net.tornetro.sdk.utils.HttpUtil;
import net.tornetro.sdk.utils.SystemClock;
import net.tornetro.sdk.utils.TornetroPreferences;
import net.tornetro.sdk.utils.threads.ThreadManager;
import net.tornetro.sdk.utils.versions.VersionTracker;

public final class GcmServiceMembersInjector implements MembersInjector<GcmRegistrar> {
  private final Provider<Context> contextProvider;

  private final Provider<TornetroPreferences> prefsProvider;

  private final Provider<GooglePlayServicesChecker> googlePlayServicesHelperProvider;

  private final Provider<VersionTracker> appVersionHelperProvider;

  private final Provider<ServiceMapManager> serviceMapProvider;

  private final Provider<HttpUtil> httpUtilProvider;

  private final Provider<ThreadManager> threadsProvider;

  /**
   * Supplies the InstallIdProvider that injectMembers assigns to the userSession field.
   */
  private final Provider<InstallIdProvider> userProfileProvider;

  /**
   * Its ValueStore value goes into the appInfo field.
   */
  private final Provider<ValueStore> publisherInfoProvider;

  /**
   * Its value goes into the registrationStore field.
   */
  private final Provider<GcmRegistrationStore> gcmRegistrationIdProvider;

  private final Provider<ReportSubmitter> reporterProvider;

  private final Provider<SystemClock> clockProvider;

  public GcmServiceMembersInjector(
      Provider<Context> contextProvider,
      Provider<TornetroPreferences> prefsProvider,
      Provider<GooglePlayServicesChecker> googlePlayServicesHelperProvider,
      Provider<VersionTracker> appVersionHelperProvider,
      Provider<ServiceMapManager> serviceMapProvider,
      Provider<HttpUtil> httpUtilProvider,
      Provider<ThreadManager> threadsProvider,
      Provider<InstallIdProvider> userProfileProvider,
      Provider<ValueStore> publisherInfoProvider,
      Provider<GcmRegistrationStore> gcmRegistrationIdProvider,
      Provider<ReportSubmitter> reporterProvider,
      Provider<SystemClock> clockProvider) {
    // Asserts act only when assertions are enabled; otherwise a null provider passes here and
    // fails with a NullPointerException when injectMembers calls get on it.
    assert contextProvider != null;
    this.contextProvider = contextProvider;
    assert prefsProvider != null;
    this.prefsProvider = prefsProvider;
    assert googlePlayServicesHelperProvider != null;
    this.googlePlayServicesHelperProvider = googlePlayServicesHelperProvider;
    assert appVersionHelperProvider != null;
    this.appVersionHelperProvider = appVersionHelperProvider;
    assert serviceMapProvider != null;
    this.serviceMapProvider = serviceMapProvider;
    assert httpUtilProvider != null;
    this.httpUtilProvider = httpUtilProvider;
    assert threadsProvider != null;
    this.threadsProvider = threadsProvider;
    assert userProfileProvider != null;
    this.userProfileProvider = userProfileProvider;
    assert publisherInfoProvider != null;
    this.publisherInfoProvider = publisherInfoProvider;
    assert gcmRegistrationIdProvider != null;
    this.gcmRegistrationIdProvider = gcmRegistrationIdProvider;
    assert reporterProvider != null;
    this.reporterProvider = reporterProvider;
    assert clockProvider != null;
    this.clockProvider = clockProvider;
  }

  @Override
  public void injectMembers(GcmRegistrar instance) {
    // A null target is rejected before any provider is asked for a value.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Each provider's get is called once per injection. Fields are set in sequence, so a provider
    // that throws leaves every field after it unassigned.
    instance.context = contextProvider.get();
    instance.settings = prefsProvider.get();
    instance.playServicesChecker = googlePlayServicesHelperProvider.get();
    instance.versionTracker = appVersionHelperProvider.get();
    instance.serviceMap = serviceMapProvider.get();
    // The HttpUtil value lands in webClient, and the ThreadManager value on the next line lands in
    // taskExecutor.
    instance.webClient = httpUtilProvider.get();
    instance.taskExecutor = threadsProvider.get();
    instance.userSession = userProfileProvider.get();
    instance.appInfo = publisherInfoProvider.get();
    instance.registrationStore = gcmRegistrationIdProvider.get();
    instance.reporter = reporterProvider.get();
    instance.clock = clockProvider.get();
  }

  /**
   * Static entry point with the same parameters in the same order as the constructor, which it
   * calls directly.
   */
  public static MembersInjector<GcmRegistrar> create(
      Provider<Context> contextProvider,
      Provider<TornetroPreferences> prefsProvider,
      Provider<GooglePlayServicesChecker> googlePlayServicesHelperProvider,
      Provider<VersionTracker> appVersionHelperProvider,
      Provider<ServiceMapManager> serviceMapProvider,
      Provider<HttpUtil> httpUtilProvider,
      Provider<ThreadManager> threadsProvider,
      Provider<InstallIdProvider> userProfileProvider,
      Provider<ValueStore> publisherInfoProvider,
      Provider<GcmRegistrationStore> gcmRegistrationIdProvider,
      Provider<ReportSubmitter> reporterProvider,
      Provider<SystemClock> clockProvider) {  
    return new GcmServiceMembersInjector(
        contextProvider,
        prefsProvider,
        googlePlayServicesHelperProvider,
        appVersionHelperProvider,
        serviceMapProvider,
        httpUtilProvider,
        threadsProvider,
        userProfileProvider,
        publisherInfoProvider,
        gcmRegistrationIdProvider,
        reporterProvider,
        clockProvider);
  }
}
