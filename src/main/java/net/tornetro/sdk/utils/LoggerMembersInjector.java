/*
 * Fills a Logger's injected members. The FileLogger goes into a static field shared by all Logger
 * instances, and the clock goes into the given instance.
 */
package net.tornetro.sdk.utils;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class LoggerMembersInjector implements MembersInjector<Logger> {
  private final Provider<FileLogger> instanceProvider;

  private final Provider<SystemClock> clockProvider;

  public LoggerMembersInjector(Provider<FileLogger> instanceProvider, Provider<SystemClock> clockProvider) {  
    assert instanceProvider != null;
    this.instanceProvider = instanceProvider;  
    assert clockProvider != null;
    this.clockProvider = clockProvider;
  }

  @Override
  public void injectMembers(Logger instance) {  
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // This is a static assignment, so each injection replaces the sink for every Logger, not only
    // the one passed in.
    Logger.instance = instanceProvider.get();
    instance.clock = clockProvider.get();

  }

  public static MembersInjector<Logger> create(Provider<FileLogger> instanceProvider, Provider<SystemClock> clockProvider) {    return new LoggerMembersInjector(instanceProvider, clockProvider);
  }
}
