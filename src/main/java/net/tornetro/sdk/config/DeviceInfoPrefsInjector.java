package net.tornetro.sdk.config;

import dagger.MembersInjector;

import javax.inject.Provider;

import net.tornetro.sdk.utils.DeviceInfo;
import net.tornetro.sdk.utils.TornetroPreferences;

public final class DeviceInfoPrefsInjector implements MembersInjector<InstallIdProvider> {
  private final Provider<DeviceInfo> deviceInfoProvider;
  private final Provider<TornetroPreferences> prefsProvider;

  public DeviceInfoPrefsInjector(Provider<DeviceInfo> deviceInfoProvider, Provider<TornetroPreferences> prefsProvider) {
    assert deviceInfoProvider != null;
    this.deviceInfoProvider = deviceInfoProvider;
    assert prefsProvider != null;
    this.prefsProvider = prefsProvider;
  }

  @Override
  public void injectMembers(InstallIdProvider instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.deviceInfo = deviceInfoProvider.get();
    instance.prefs = prefsProvider.get();
  }

  public static MembersInjector<InstallIdProvider> create(Provider<DeviceInfo> deviceInfoProvider, Provider<TornetroPreferences> prefsProvider) {
    return new DeviceInfoPrefsInjector(deviceInfoProvider, prefsProvider);
  }
}
