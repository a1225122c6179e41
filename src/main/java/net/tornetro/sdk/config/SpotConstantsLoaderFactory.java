/*
 * Creates SpotConstantsLoader objects for Dagger. Each call builds one with the empty constructor
 * and has the members injector fill all its fields before returning it, so load never sees an
 * uninjected instance from here.
 */
package net.tornetro.sdk.config;

import dagger.MembersInjector;
import dagger.internal.Factory;

public final class SpotConstantsLoaderFactory implements Factory<SpotConstantsLoader> {
  private final MembersInjector<SpotConstantsLoader> membersInjector;

  public SpotConstantsLoaderFactory(MembersInjector<SpotConstantsLoader> membersInjector) {  
    assert membersInjector != null;
    this.membersInjector = membersInjector;
  }

  @Override
  public SpotConstantsLoader get() {  
    return createInstance();
  }

  public SpotConstantsLoader createInstance() {
    SpotConstantsLoader instance = new SpotConstantsLoader();
    // Must follow construction: without it, every dependency field is null and load fails at the
    // first packageManager call.
    membersInjector.injectMembers(instance);
    return instance;
  }

  public static Factory<SpotConstantsLoader> create(MembersInjector<SpotConstantsLoader> membersInjector) {  
    return new SpotConstantsLoaderFactory(membersInjector);
  }
}
