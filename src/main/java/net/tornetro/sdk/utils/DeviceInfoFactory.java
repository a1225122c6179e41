/*
 * Factory that builds a DeviceInfo with its no-argument constructor and then fills its injected
 * fields through the members injector. get delegates to createInstance, so every call returns a
 * new instance.
 */
package net.tornetro.sdk.utils;

import dagger.MembersInjector;
import dagger.internal.Factory;

public final class DeviceInfoFactory implements Factory<DeviceInfo> {
  private final MembersInjector<DeviceInfo> membersInjector;

  public DeviceInfoFactory(MembersInjector<DeviceInfo> membersInjector) {  
    assert membersInjector != null;
    this.membersInjector = membersInjector;
  }

  public DeviceInfo createInstance() {
    DeviceInfo instance = new DeviceInfo();
    membersInjector.injectMembers(instance);
    return instance;
  }

  public static Factory<DeviceInfo> create(MembersInjector<DeviceInfo> membersInjector) {
    return new DeviceInfoFactory(membersInjector);
  }

  @Override
  public DeviceInfo get() {
    return createInstance();
  }
}
