package net.tornetro.sdk.config;

import dagger.MembersInjector;
import dagger.internal.Factory;

public final class DeviceReportCollectorFactory implements Factory<DeviceReportCollector> {
  private final MembersInjector<DeviceReportCollector> membersInjector;

  public DeviceReportCollectorFactory(MembersInjector<DeviceReportCollector> membersInjector) {
    assert membersInjector != null;
    this.membersInjector = membersInjector;
  }

  @Override
  public DeviceReportCollector get() {
    DeviceReportCollector instance = new DeviceReportCollector();
    membersInjector.injectMembers(instance);
    return instance;
  }

  public static Factory<DeviceReportCollector> create(MembersInjector<DeviceReportCollector> membersInjector) {
    return new DeviceReportCollectorFactory(membersInjector);
  }
}
