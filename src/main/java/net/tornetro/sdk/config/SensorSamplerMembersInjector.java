/*
 * Fills the five injected fields of an already built SensorSampler from one provider each: results
 * store, sensor manager, device info, clock and prefs. SensorSamplerFactory calls it right after
 * the constructor, so every field is set before initSensors or sample can run.
 */
package net.tornetro.sdk.config;

import android.hardware.SensorManager;

import dagger.MembersInjector;

import javax.inject.Provider;

import net.tornetro.sdk.utils.DeviceInfo;
import net.tornetro.sdk.utils.SystemClock;

public final class SensorSamplerMembersInjector implements MembersInjector<SensorSampler> {
  private final Provider<SensorResults> sensorResultsProvider;
  private final Provider<SensorManager> sensorManagerProvider;
  private final Provider<DeviceInfo> deviceInfoProvider;
  private final Provider<SystemClock> clockProvider;
  private final Provider<DsrPrefs> statusPrefsProvider;

  public SensorSamplerMembersInjector(
      Provider<SensorResults> sensorResultsProvider,
      Provider<SensorManager> sensorManagerProvider,
      Provider<DeviceInfo> deviceInfoProvider,
      Provider<SystemClock> clockProvider,
      Provider<DsrPrefs> statusPrefsProvider) {  
    // These asserts run only with assertions enabled. Otherwise a null provider is stored, and the
    // failure shows up later as a NullPointerException inside injectMembers.
    assert sensorResultsProvider != null;
    this.sensorResultsProvider = sensorResultsProvider;  
    assert sensorManagerProvider != null;
    this.sensorManagerProvider = sensorManagerProvider;  
    assert deviceInfoProvider != null;
    this.deviceInfoProvider = deviceInfoProvider;  
    assert clockProvider != null;
    this.clockProvider = clockProvider;  
    assert statusPrefsProvider != null;
    this.statusPrefsProvider = statusPrefsProvider;
  }

  @Override
  public void injectMembers(SensorSampler instance) {
    // Rejecting a null target here gives a clear message rather than a NullPointerException on the
    // first field assignment.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // get is called on each provider for every injection. Whether instances are shared depends on
    // how each provider is scoped. No injected field is read during injection, so the assignment
    // order does not matter.
    instance.sensorResults = sensorResultsProvider.get();
    instance.sensorManager = sensorManagerProvider.get();
    instance.deviceInfo = deviceInfoProvider.get();
    instance.clock = clockProvider.get();
    instance.statusPrefs = statusPrefsProvider.get();
  }

  /**
   * Static entry point with the same argument order as the constructor. Each parameter has a
   * different type, so a swapped argument fails to compile.
   */
  public static MembersInjector<SensorSampler> create(
      Provider<SensorResults> sensorResultsProvider,
      Provider<SensorManager> sensorManagerProvider,
      Provider<DeviceInfo> deviceInfoProvider,
      Provider<SystemClock> clockProvider,
      Provider<DsrPrefs> statusPrefsProvider) {
    return new SensorSamplerMembersInjector(
        sensorResultsProvider, sensorManagerProvider, deviceInfoProvider, clockProvider, statusPrefsProvider);
  }
}
