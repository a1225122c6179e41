/*
 * Builds SdkCore objects for Dagger by calling the no-argument constructor and then filling the
 * @Inject fields through the given MembersInjector, so each returned instance has its fields
 * assigned.
 */
package net.tornetro.sdk.api;

import dagger.MembersInjector;
import dagger.internal.Factory;

public final class SdkCoreFactory implements Factory<SdkCore> {
  private final MembersInjector<SdkCore> membersInjector;

  public SdkCoreFactory(MembersInjector<SdkCore> membersInjector) {
    assert membersInjector != null;
    this.membersInjector = membersInjector;
  }

  @Override
  public SdkCore get() {
    SdkCore instance = new SdkCore();
    membersInjector.injectMembers(instance);
    return instance;
  }

  public static Factory<SdkCore> create(MembersInjector<SdkCore> membersInjector) {
    return new SdkCoreFactory(membersInjector);
  }
}
