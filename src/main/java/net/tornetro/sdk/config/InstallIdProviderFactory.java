/*
 * Builds InstallIdProvider instances for Dagger: each get() constructs a new object with the
 * no-argument constructor and has the members injector fill its injected fields before returning
 * it.
 */
package net.tornetro.sdk.config;

import dagger.MembersInjector;
import dagger.internal.Factory;

public final class InstallIdProviderFactory implements Factory<InstallIdProvider> {
  private final MembersInjector<InstallIdProvider> membersInjector;

  public InstallIdProviderFactory(MembersInjector<InstallIdProvider> membersInjector)  {  
    assert membersInjector != null;
    this.membersInjector = membersInjector;
  }

  public InstallIdProvider createInstance() {    
    InstallIdProvider instance = new InstallIdProvider();
    membersInjector.injectMembers(instance);
    return instance;
  }

  public static Factory<InstallIdProvider> create(MembersInjector<InstallIdProvider> membersInjector)  {      
    return new InstallIdProviderFactory(membersInjector);
  }

  @Override
  public InstallIdProvider get() {
    return createInstance();
  }

}
