/*
 * Creates PolicyVersionMonitor objects for Dagger. Each call builds one with the empty constructor
 * and then has the members injector fill its fields before returning it.
 */
package net.tornetro.sdk.config;

import dagger.MembersInjector;
import dagger.internal.Factory;

public final class PolicyVersionMonitorFactory implements Factory<PolicyVersionMonitor> {
  private final MembersInjector<PolicyVersionMonitor> membersInjector;

  public PolicyVersionMonitorFactory(MembersInjector<PolicyVersionMonitor> membersInjector) {  
    assert membersInjector != null;
    this.membersInjector = membersInjector;
  }

  @Override
  public PolicyVersionMonitor get() {  
    return createInstance();
  }

  public PolicyVersionMonitor createInstance() {
    PolicyVersionMonitor instance = new PolicyVersionMonitor();
    // Must follow construction: without it, prefs stays null and setDirty or loadDirty would fail.
    membersInjector.injectMembers(instance);
    return instance;
  }

  public static Factory<PolicyVersionMonitor> create(MembersInjector<PolicyVersionMonitor> membersInjector) {  
    return new PolicyVersionMonitorFactory(membersInjector);
  }
}
