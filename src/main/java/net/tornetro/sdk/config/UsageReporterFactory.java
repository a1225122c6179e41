/*
 * Builds UsageReporter instances for Dagger: each get() constructs a new object and has the
 * members injector set its five injected fields before returning it.
 */
package net.tornetro.sdk.config;

import dagger.MembersInjector;
import dagger.internal.Factory;

public final class UsageReporterFactory implements Factory<UsageReporter> {
  private final MembersInjector<UsageReporter> membersInjector;

  public UsageReporterFactory(MembersInjector<UsageReporter> membersInjector)  {  
    assert membersInjector != null;
    this.membersInjector = membersInjector;
  }

  public UsageReporter createInstance() {    
    UsageReporter instance = new UsageReporter();
    membersInjector.injectMembers(instance);
    return instance;
  }

  public static Factory<UsageReporter> create(MembersInjector<UsageReporter> membersInjector)  {      
    return new UsageReporterFactory(membersInjector);
  }

  @Override
  public UsageReporter get() {
    return createInstance();
  }

}
