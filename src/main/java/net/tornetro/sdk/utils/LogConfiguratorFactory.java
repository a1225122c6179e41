/*
 * Creates a new LogConfigurator on each get: first the empty constructor, then the members
 * injector sets clock, configPolicy and logger. Nothing is cached here, and the instance is not
 * usable until injection completes.
 */
package net.tornetro.sdk.utils;

import dagger.MembersInjector;
import dagger.internal.Factory;

public final class LogConfiguratorFactory implements Factory<LogConfigurator> {
  private final MembersInjector<LogConfigurator> membersInjector;

  public LogConfiguratorFactory(MembersInjector<LogConfigurator> membersInjector) {  
    assert membersInjector != null;
    this.membersInjector = membersInjector;
  }

  public LogConfigurator createInstance() {
    LogConfigurator instance = new LogConfigurator();
    membersInjector.injectMembers(instance);
    return instance;
  }

  public static Factory<LogConfigurator> create(MembersInjector<LogConfigurator> membersInjector) {
    return new LogConfiguratorFactory(membersInjector);
  }

  @Override
  public LogConfigurator get() {
    return createInstance();
  }
}
