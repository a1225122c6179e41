/*
 * Creates a new PowerSaveChecker on each get by calling its empty constructor and then letting the
 * members injector set powerManager and deviceInfo. The factory holds only the injector and caches
 * nothing.
 */
package net.tornetro.sdk.utils;

import dagger.MembersInjector;
import dagger.internal.Factory;

public final class PowerSaveCheckerFactory implements Factory<PowerSaveChecker> {
  private final MembersInjector<PowerSaveChecker> membersInjector;

  public PowerSaveCheckerFactory(MembersInjector<PowerSaveChecker> membersInjector) {  
    assert membersInjector != null;
    this.membersInjector = membersInjector;
  }

  public PowerSaveChecker createInstance() {
    PowerSaveChecker instance = new PowerSaveChecker();
    membersInjector.injectMembers(instance);
    return instance;
  }

  public static Factory<PowerSaveChecker> create(MembersInjector<PowerSaveChecker> membersInjector) {
    return new PowerSaveCheckerFactory(membersInjector);
  }

  @Override
  public PowerSaveChecker get() {
    return createInstance();
  }
}
