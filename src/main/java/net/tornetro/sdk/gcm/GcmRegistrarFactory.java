/*
 * Dagger factory that makes a new GcmRegistrar on every get() and fills its @Inject fields through
 * the given MembersInjector before returning it.
 */
package net.tornetro.sdk.gcm;

import dagger.MembersInjector;
import dagger.internal.Factory;

public final class GcmRegistrarFactory implements Factory<GcmRegistrar> {
  private final MembersInjector<GcmRegistrar> membersInjector;

  public GcmRegistrarFactory(MembersInjector<GcmRegistrar> membersInjector) {  
    assert membersInjector != null;
    this.membersInjector = membersInjector;
  }

  public GcmRegistrar createInstance() {
    GcmRegistrar instance = new GcmRegistrar();
    // The injected fields stay null until this call, so the instance is only returned after it.
    membersInjector.injectMembers(instance);
    return instance;
  }

  public static Factory<GcmRegistrar> create(MembersInjector<GcmRegistrar> membersInjector) {
    return new GcmRegistrarFactory(membersInjector);
  }

  @Override
  public GcmRegistrar get() {
    return createInstance();
  }
}
