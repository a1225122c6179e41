/*
 * Sets the injected context and powerManager fields of a DeviceInfo from two providers, calling
 * get on each provider at every injection. A null target throws NullPointerException. The
 * providers are checked only by asserts in the constructor, so null providers are caught only when
 * assertions are enabled.
 */
package net.tornetro.sdk.utils;

import android.content.Context;
import android.os.PowerManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class DeviceInfoMembersInjector implements MembersInjector<DeviceInfo> {
  private final Provider<Context> contextProvider;
  private final Provider<PowerManager> powerManagerProvider;

  public DeviceInfoMembersInjector(
      Provider<Context> contextProvider,
      Provider<PowerManager> powerManagerProvider) {  
    assert contextProvider != null;
    this.contextProvider = contextProvider;
    assert powerManagerProvider != null;
    this.powerManagerProvider = powerManagerProvider;
  }

  @Override
  public void injectMembers(DeviceInfo instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // These direct field writes depend on DeviceInfo's fields being package-private and on this
    // class sharing its package.
    instance.context = contextProvider.get();
    instance.powerManager = powerManagerProvider.get();
  }

  public static MembersInjector<DeviceInfo> create(
      Provider<Context> contextProvider,
      Provider<PowerManager> powerManagerProvider) {  
    return new DeviceInfoMembersInjector(contextProvider, powerManagerProvider);
  }


 
}
