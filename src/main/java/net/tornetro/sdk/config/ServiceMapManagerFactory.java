/*
 * Builds ServiceMapManager instances for Dagger: each get() calls the no-argument constructor and
 * then the members injector, so the inherited and the seven own injected fields are set before the
 * object is returned.
 */
package net.tornetro.sdk.config;

import dagger.MembersInjector;
import dagger.internal.Factory;

public final class ServiceMapManagerFactory implements Factory<ServiceMapManager> {
  private final MembersInjector<ServiceMapManager> membersInjector;

  public ServiceMapManagerFactory(MembersInjector<ServiceMapManager> membersInjector)  {  
    assert membersInjector != null;
    this.membersInjector = membersInjector;
  }

  public ServiceMapManager createInstance() {    
    ServiceMapManager instance = new ServiceMapManager();
    membersInjector.injectMembers(instance);
    return instance;
  }

  public static Factory<ServiceMapManager> create(MembersInjector<ServiceMapManager> membersInjector)  {      
    return new ServiceMapManagerFactory(membersInjector);
  }

  @Override
  public ServiceMapManager get() {
    return createInstance();
  }

}
