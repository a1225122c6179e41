/*
 * Fills the four @Inject fields of a TransmitScheduler (sdkInfo, clock, configManager and
 * permissions) from their providers. The factory calls injectMembers right after constructing an
 * object, and this is the only place in the document where those fields receive values. A static
 * create wraps the four providers.
 */
package net.tornetro.sdk.network;

import dagger.MembersInjector;

import javax.inject.Provider;

import net.tornetro.sdk.config.PolicyManager;
import net.tornetro.sdk.config.SdkInfo;
import net.tornetro.sdk.utils.PermissionsTester;
import net.tornetro.sdk.utils.SystemClock;

@SuppressWarnings("all")
public final class TransmitSchedulerMembersInjector implements MembersInjector<TransmitScheduler> {
  private final Provider<SdkInfo> sdkInfoProvider;

  private final Provider<SystemClock> clockProvider;

  private final Provider<PolicyManager> policyProvider;

  private final Provider<PermissionsTester> permissionsProvider;

  public TransmitSchedulerMembersInjector(
      Provider<SdkInfo> sdkInfoProvider,
      Provider<SystemClock> clockProvider,
      Provider<PolicyManager> policyProvider,
      Provider<PermissionsTester> permissionsProvider) {
    assert sdkInfoProvider != null;
    this.sdkInfoProvider = sdkInfoProvider;
    assert clockProvider != null;
    this.clockProvider = clockProvider;
    assert policyProvider != null;
    this.policyProvider = policyProvider;
    assert permissionsProvider != null;
    this.permissionsProvider = permissionsProvider;
  }

  @Override
  public void injectMembers(TransmitScheduler instance) {
    // The explicit check fails fast with a clear message instead of a bare NullPointerException on
    // the first field write.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Each provider is queried once per injection. Whether repeated calls return shared objects
    // depends on how the providers are bound, not on this class.
    instance.sdkInfo = sdkInfoProvider.get();
    instance.clock = clockProvider.get();
    instance.configManager = policyProvider.get();
    instance.permissions = permissionsProvider.get();
  }

  public static MembersInjector<TransmitScheduler> create(
      Provider<SdkInfo> sdkInfoProvider,
      Provider<SystemClock> clockProvider,
      Provider<PolicyManager> policyProvider,
      Provider<PermissionsTester> permissionsProvider) {
    return new TransmitSchedulerMembersInjector(
        sdkInfoProvider, clockProvider, policyProvider, permissionsProvider);
  }
}
