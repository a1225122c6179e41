/*
 * Dependency-injection factory for Logger. Each get creates a Logger with its no-argument
 * constructor and runs the members injector on it before returning it, so its injected fields are
 * already set.
 */
package net.tornetro.sdk.utils;

import dagger.MembersInjector;
import dagger.internal.Factory;

public final class LoggerFactory implements Factory {
  private final MembersInjector<Logger> membersInjector;

  public LoggerFactory(MembersInjector<Logger> membersInjector) {  
    assert membersInjector != null;
    this.membersInjector = membersInjector;
  }

  public Logger createInstance() {    Logger instance = new Logger();
    membersInjector.injectMembers(instance);
    return instance;
  }

  public static Factory<Logger> create(MembersInjector<Logger> membersInjector) {    return new LoggerFactory(membersInjector);
  }

@Override public Object get() { 
    return createInstance();
  }
}
