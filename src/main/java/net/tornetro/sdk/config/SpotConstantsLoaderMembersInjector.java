/*
 * Fills all eight injected fields of an existing SpotConstantsLoader, each from its own provider.
 * This gives load its context, package manager, SdkInfo, template, preferences, policy, service
 * map and transmit scheduler. SpotConstantsLoaderFactory runs it right after constructing a
 * loader. A null target is rejected with a NullPointerException before any provider is asked for a
 * value. create is a static shortcut for the constructor that passes the providers through in the
 * same order.
 */
package net.tornetro.sdk.config;

import android.content.Context;
import android.content.pm.PackageManager;

import dagger.MembersInjector;

import javax.inject.Provider;

import net.tornetro.sdk.config.template.DefaultTemplate;
import net.tornetro.sdk.network.TransmitScheduler;
import net.tornetro.sdk.utils.TornetroPreferences;

public final class SpotConstantsLoaderMembersInjector implements MembersInjector<SpotConstantsLoader> {
  private final Provider<Context> contextProvider;

  private final Provider<PackageManager> packageManagerProvider;

  private final Provider<SdkInfo> sdkInfoProvider;

  private final Provider<DefaultTemplate> systemParamsProvider;

  private final Provider<TornetroPreferences> prefsProvider;

  private final Provider<PolicyManager> policyProvider;

  private final Provider<ServiceMapManager> serviceMapProvider;

  private final Provider<TransmitScheduler> transmitSchedulerProvider;

  public SpotConstantsLoaderMembersInjector(
      Provider<Context> contextProvider, 
      Provider<PackageManager> packageManagerProvider, 
      Provider<SdkInfo> sdkInfoProvider, 
      Provider<DefaultTemplate> systemParamsProvider, 
      Provider<TornetroPreferences> prefsProvider, 
      Provider<PolicyManager> policyProvider, 
      Provider<ServiceMapManager> serviceMapProvider, 
      Provider<TransmitScheduler> transmitSchedulerProvider) {  
    // assert runs only when assertions are enabled. With them off, a null provider fails later
    // with a NullPointerException inside injectMembers, after the earlier fields have already been
    // set.
    assert contextProvider != null;
    this.contextProvider = contextProvider;
    assert packageManagerProvider != null;
    this.packageManagerProvider = packageManagerProvider;
    assert sdkInfoProvider != null;
    this.sdkInfoProvider = sdkInfoProvider;
    assert systemParamsProvider != null;
    this.systemParamsProvider = systemParamsProvider;
    assert prefsProvider != null;
    this.prefsProvider = prefsProvider;
    assert policyProvider != null;
    this.policyProvider = policyProvider;
    assert serviceMapProvider != null;
    this.serviceMapProvider = serviceMapProvider;
    assert transmitSchedulerProvider != null;
    this.transmitSchedulerProvider = transmitSchedulerProvider;
  }

  @Override
  public void injectMembers(SpotConstantsLoader instance) {  
    // Checked first, so no provider is called when there is nothing to inject into.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Each provider is called once per injection, in field order. If a provider throws, the
    // earlier fields stay set and the later ones stay null.
    instance.context = contextProvider.get();
    instance.packageManager = packageManagerProvider.get();
    instance.sdkInfo = sdkInfoProvider.get();
    instance.systemParams = systemParamsProvider.get();
    instance.prefs = prefsProvider.get();
    instance.policy = policyProvider.get();
    // load calls the service map and policy whenever stored settings change or disappear, so both
    // must be present even on runs without a content provider.
    instance.serviceMap = serviceMapProvider.get();
    instance.transmitScheduler = transmitSchedulerProvider.get();
  }

  /**
   * Each dependency type appears once, so the compiler catches any swapped argument.
   */
  public static MembersInjector<SpotConstantsLoader> create(
      Provider<Context> contextProvider, 
      Provider<PackageManager> packageManagerProvider, 
      Provider<SdkInfo> sdkInfoProvider, 
      Provider<DefaultTemplate> systemParamsProvider, 
      Provider<TornetroPreferences> prefsProvider, 
      Provider<PolicyManager> policyProvider, 
      Provider<ServiceMapManager> serviceMapProvider, 
      Provider<TransmitScheduler> transmitSchedulerProvider) {  
    return new SpotConstantsLoaderMembersInjector(contextProvider, packageManagerProvider, sdkInfoProvider, systemParamsProvider, prefsProvider, policyProvider, serviceMapProvider, transmitSchedulerProvider);
  }
}
