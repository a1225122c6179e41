/*
 * Fills the four injected fields of a GcmPrefetcher from providers. The factory calls
 * injectMembers right after constructing the object. Each call asks every provider for a value
 * once, so whether instances are shared depends on how those providers are bound.
 */
package net.tornetro.sdk.gcm;

import dagger.MembersInjector;

import javax.inject.Provider;

import net.tornetro.sdk.config.PolicyManager;
import net.tornetro.sdk.config.PolicyVersionMonitor;
import net.tornetro.sdk.prefetching.Prefetcher;
import net.tornetro.sdk.prefetching.PrefetcherRetries;

public final class GcmPrefetcherMembersInjector implements MembersInjector<GcmPrefetcher> {
  private final Provider<Prefetcher> prefetcherProvider;

  private final Provider<PolicyVersionMonitor> policyVersionMonitorProvider;

  private final Provider<PolicyManager> policyConfigProvider;

  private final Provider<PrefetcherRetries> prefetcherRetriesProvider;

  /**
   * The four providers have distinct type arguments, so passing them in the wrong order is a type
   * error. The one named policyProvider is stored as policyConfigProvider and feeds the
   * policyConfig field.
   */
  public GcmPrefetcherMembersInjector(
      Provider<Prefetcher> prefetcherProvider,
      Provider<PolicyVersionMonitor> policyVersionMonitorProvider,
      Provider<PolicyManager> policyProvider,
      Provider<PrefetcherRetries> prefetcherRetriesProvider) {    
    // These asserts run only with assertions enabled; otherwise a null provider is accepted here
    // and fails later in injectMembers.
    assert prefetcherProvider != null;
    this.prefetcherProvider = prefetcherProvider;    
    assert policyVersionMonitorProvider != null;
    this.policyVersionMonitorProvider = policyVersionMonitorProvider;    
    assert policyProvider != null;
    this.policyConfigProvider = policyProvider;    
    assert prefetcherRetriesProvider != null;
    this.prefetcherRetriesProvider = prefetcherRetriesProvider;
  }

  @Override
  public void injectMembers(GcmPrefetcher instance) {
    // Rejects a null target explicitly before any provider is called.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.prefetcher = prefetcherProvider.get();
    instance.policyVersionMonitor = policyVersionMonitorProvider.get();
    instance.policyConfig = policyConfigProvider.get();
    instance.prefetcherRetries = prefetcherRetriesProvider.get();
  }

  /**
   * Static entry point taking the same arguments in the same order as the constructor.
   */
  public static MembersInjector<GcmPrefetcher> create(
      Provider<Prefetcher> prefetcherProvider,
      Provider<PolicyVersionMonitor> policyVersionMonitorProvider,
      Provider<PolicyManager> policyProvider,
      Provider<PrefetcherRetries> prefetcherRetriesProvider) {  
    return new GcmPrefetcherMembersInjector(
        prefetcherProvider,
        policyVersionMonitorProvider,
        policyProvider,
        prefetcherRetriesProvider);
  }
}
