/*
 * Sets powerManager and deviceInfo on a PowerSaveChecker from two providers each time
 * injectMembers runs. A null target throws NullPointerException, and null providers are caught
 * only by asserts in the constructor.
 */
package net.tornetro.sdk.utils;

import android.os.PowerManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class PowerSaveCheckerMembersInjector implements MembersInjector<PowerSaveChecker> {
  private final Provider<PowerManager> powerManagerProvider;
  private final Provider<DeviceInfo> deviceInfoProvider;

  public PowerSaveCheckerMembersInjector(
      Provider<PowerManager> powerManagerProvider,
      Provider<DeviceInfo> deviceInfoProvider) {  
    assert powerManagerProvider != null;
    this.powerManagerProvider = powerManagerProvider;
    assert deviceInfoProvider != null;
    this.deviceInfoProvider = deviceInfoProvider;
  }

  @Override
  public void injectMembers(PowerSaveChecker instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.powerManager = powerManagerProvider.get();
    // Each injection calls get on both providers, so whether instances are shared depends on what
    // the providers return.
    instance.deviceInfo = deviceInfoProvider.get();
  }

  public static MembersInjector<PowerSaveChecker> create(
      Provider<PowerManager> powerManagerProvider,
      Provider<DeviceInfo> deviceInfoProvider) {  
    return new PowerSaveCheckerMembersInjector(powerManagerProvider, deviceInfoProvider);
  }


 
}
