/*
 * Builds a GcmPrefetcher with its no-argument constructor, then fills its fields with the given
 * members injector; every get call returns a newly built, injected object.
 */
package net.tornetro.sdk.gcm;

import dagger.MembersInjector;
import dagger.internal.Factory;

public final class GcmPrefetcherFactory implements Factory<GcmPrefetcher> {
  private final MembersInjector<GcmPrefetcher> membersInjector;
  
  public GcmPrefetcherFactory(MembersInjector<GcmPrefetcher> membersInjector) {  
    // Checked only when Java assertions are enabled.
    assert membersInjector != null;
    this.membersInjector = membersInjector;
  }

  public GcmPrefetcher createInstance() {
    GcmPrefetcher instance = new GcmPrefetcher();
    membersInjector.injectMembers(instance);
    return instance;
  }

  public static Factory<GcmPrefetcher> create(MembersInjector<GcmPrefetcher> membersInjector) {
    return new GcmPrefetcherFactory(membersInjector);
  }

  @Override
  public GcmPrefetcher get() {
    return createInstance();
  }
}
