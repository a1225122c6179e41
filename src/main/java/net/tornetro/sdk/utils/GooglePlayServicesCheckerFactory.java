/*
 * Factory that builds a GooglePlayServicesChecker through its empty constructor and then has the
 * members injector set its context field. get delegates to createInstance, so each call returns a
 * new object and this factory caches nothing.
 */
package net.tornetro.sdk.utils;

import dagger.MembersInjector;
import dagger.internal.Factory;

public final class GooglePlayServicesCheckerFactory implements Factory<GooglePlayServicesChecker> {
  private final MembersInjector<GooglePlayServicesChecker> membersInjector;

  public GooglePlayServicesCheckerFactory(MembersInjector<GooglePlayServicesChecker> membersInjector) {  
    assert membersInjector != null;
    this.membersInjector = membersInjector;
  }

  public GooglePlayServicesChecker createInstance() {
    GooglePlayServicesChecker instance = new GooglePlayServicesChecker();
    // Injection runs after construction, so context is still null while the constructor runs.
    membersInjector.injectMembers(instance);
    return instance;
  }

  public static Factory<GooglePlayServicesChecker> create(MembersInjector<GooglePlayServicesChecker> membersInjector) {
    return new GooglePlayServicesCheckerFactory(membersInjector);
  }

  @Override
  public GooglePlayServicesChecker get() {
    return createInstance();
  }
}
