/*
 * Assigns the nine @Inject fields of a PolicyFetcher from providers captured at construction,
 * directly or through the static create method. PolicyFetcherFactory builds an empty fetcher and
 * then calls injectMembers. The fetcher's methods use these fields without null checks, so
 * injection has to happen before they are called. Each call asks every provider for one value, so
 * whether fetchers share objects depends on how the providers scope them.
 */
package net.tornetro.sdk.config;

import dagger.MembersInjector;

import javax.inject.Provider;

import net.tornetro.sdk.network.NetworkMonitor;
import net.tornetro.sdk.network.NetworkScoreParams;
import net.tornetro.sdk.utils.HttpUtil;
import net.tornetro.sdk.utils.SystemClock;
import net.tornetro.sdk.utils.TornetroPreferences;

public final class PolicyFetcherMembersInjector implements MembersInjector<PolicyFetcher> {
  private final Provider<ServiceMapManager> serviceMapProvider;

  private final Provider<HttpUtil> httpUtilProvider;

  private final Provider<PolicyManager> policyProvider;

  private final Provider<NetworkScoreParams> networkScoreParamsProvider;

  private final Provider<NetworkMonitor> networkStatsProvider;

  private final Provider<TornetroPreferences> prefsProvider;

  private final Provider<SystemClock> clockProvider;

  private final Provider<SdkInfo> sdkInfoProvider;

  private final Provider<ClientServerTimeTracker> clientServerTimeOffsetTrackerProvider;

  public PolicyFetcherMembersInjector(
      Provider<ServiceMapManager> serviceMapProvider,
      Provider<HttpUtil> httpUtilProvider,
      Provider<PolicyManager> policyProvider,
      Provider<NetworkScoreParams> networkScoreParamsProvider,
      Provider<NetworkMonitor> networkStatsProvider,
      Provider<TornetroPreferences> prefsProvider,
      Provider<SystemClock> clockProvider,
      Provider<SdkInfo> sdkInfoProvider,
      Provider<ClientServerTimeTracker> clientServerTimeOffsetTrackerProvider) {
    // Java asserts run only when assertions are enabled. Otherwise a null provider surfaces as a
    // NullPointerException inside injectMembers.
    assert serviceMapProvider != null;
    this.serviceMapProvider = serviceMapProvider;
    assert httpUtilProvider != null;
    this.httpUtilProvider = httpUtilProvider;
    assert policyProvider != null;
    this.policyProvider = policyProvider;
    assert networkScoreParamsProvider != null;
    this.networkScoreParamsProvider = networkScoreParamsProvider;
    assert networkStatsProvider != null;
    this.networkStatsProvider = networkStatsProvider;
    assert prefsProvider != null;
    this.prefsProvider = prefsProvider;
    assert clockProvider != null;
    this.clockProvider = clockProvider;
    assert sdkInfoProvider != null;
    this.sdkInfoProvider = sdkInfoProvider;
    assert clientServerTimeOffsetTrackerProvider != null;
    this.clientServerTimeOffsetTrackerProvider = clientServerTimeOffsetTrackerProvider;
  }

  @Override
  public void injectMembers(PolicyFetcher instance) {
    // A null target is rejected before any provider is called.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Assigned in this order. If a provider throws, the fields after it keep their previous
    // values.
    instance.serviceMap = serviceMapProvider.get();
    instance.httpUtil = httpUtilProvider.get();
    instance.policyManager = policyProvider.get();
    instance.networkScoreParams = networkScoreParamsProvider.get();
    instance.networkStats = networkStatsProvider.get();
    instance.prefs = prefsProvider.get();
    instance.clock = clockProvider.get();
    instance.sdkInfo = sdkInfoProvider.get();
    // Fills timeOffsetTracker, which fetchPolicy updates from the headers of each policy response.
    instance.timeOffsetTracker = clientServerTimeOffsetTrackerProvider.get();
  }

  /**
   * Forwards the nine providers to the constructor in the same order.
   */
  public static MembersInjector<PolicyFetcher> create(
      Provider<ServiceMapManager> serviceMapProvider,
      Provider<HttpUtil> httpUtilProvider,
      Provider<PolicyManager> policyProvider,
      Provider<NetworkScoreParams> networkScoreParamsProvider,
      Provider<NetworkMonitor> networkStatsProvider,
      Provider<TornetroPreferences> prefsProvider,
      Provider<SystemClock> clockProvider,
      Provider<SdkInfo> sdkInfoProvider,
      Provider<ClientServerTimeTracker> clientServerTimeOffsetTrackerProvider) {
    return new PolicyFetcherMembersInjector(
        serviceMapProvider,
        httpUtilProvider,
        policyProvider,
        networkScoreParamsProvider,
        networkStatsProvider,
        prefsProvider,
        clockProvider,
        sdkInfoProvider,
        clientServerTimeOffsetTrackerProvider);
  }
}
