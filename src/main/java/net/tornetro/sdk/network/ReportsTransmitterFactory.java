/*
 * Builds ReportsTransmitter instances for dependency injection by pulling each of the five
 * constructor arguments from its own Provider. Every get() goes through create(), which calls each
 * provider again and constructs a new object; this class keeps no instance between calls. The
 * static create only wraps the providers in a new factory.
 */
package net.tornetro.sdk.network;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import net.tornetro.sdk.config.PolicyManager;
import net.tornetro.sdk.config.SdkInfo;
import net.tornetro.sdk.utils.SystemClock;
import net.tornetro.sdk.utils.TornetroPreferences;

@SuppressWarnings("all")
public final class ReportsTransmitterFactory implements Factory<ReportsTransmitter> {
  private final Provider<Context> contextProvider;

  private final Provider<TornetroPreferences> prefsProvider;

  private final Provider<SystemClock> clockProvider;

  private final Provider<PolicyManager> policyProvider;

  private final Provider<SdkInfo> sdkInfoProvider;

  public ReportsTransmitterFactory(
      Provider<Context> contextProvider,
      Provider<TornetroPreferences> prefsProvider,
      Provider<SystemClock> clockProvider,
      Provider<PolicyManager> policyProvider,
      Provider<SdkInfo> sdkInfoProvider) {
    // These assert checks run only when Java assertions are enabled, so normally a null provider
    // is stored and fails only later, when create() calls get() on it.
    assert contextProvider != null;
    this.contextProvider = contextProvider;
    assert prefsProvider != null;
    this.prefsProvider = prefsProvider;
    assert clockProvider != null;
    this.clockProvider = clockProvider;
    assert policyProvider != null;
    this.policyProvider = policyProvider;
    assert sdkInfoProvider != null;
    this.sdkInfoProvider = sdkInfoProvider;
  }

  /**
   * The provider calls are evaluated in argument order (context, prefs, clock, policy, sdkInfo)
   * and passed straight to the injectable constructor.
   */
  public ReportsTransmitter create() {
    return new ReportsTransmitter(
        contextProvider.get(),
        prefsProvider.get(),
        clockProvider.get(),
        policyProvider.get(),
        sdkInfoProvider.get());
  }

  public static Factory<ReportsTransmitter> create(
      Provider<Context> contextProvider,
      Provider<TornetroPreferences> prefsProvider,
      Provider<SystemClock> clockProvider,
      Provider<PolicyManager> policyProvider,
      Provider<SdkInfo> sdkInfoProvider) {
    return new ReportsTransmitterFactory(
        contextProvider, prefsProvider, clockProvider, policyProvider, sdkInfoProvider);
  }

  /**
   * Delegates to create(), so each request for the Factory yields a newly constructed transmitter.
   */
  @Override
  public ReportsTransmitter get() {
    return create();
  }
}
