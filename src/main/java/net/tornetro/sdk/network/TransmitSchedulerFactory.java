/*
 * Produces TransmitScheduler objects in two steps: construction through the empty constructor,
 * then field injection through the supplied MembersInjector. Every get() repeats both steps on a
 * new instance.
 */
package net.tornetro.sdk.network;

import dagger.MembersInjector;
import dagger.internal.Factory;

@SuppressWarnings("all")
public final class TransmitSchedulerFactory implements Factory<TransmitScheduler> {
  private final MembersInjector<TransmitScheduler> membersInjector;

  public TransmitSchedulerFactory(MembersInjector<TransmitScheduler> membersInjector) {
    assert membersInjector != null;
    this.membersInjector = membersInjector;
  }

  public TransmitScheduler create() {
    // The injected fields are null until injectMembers runs on the next line, so the instance must
    // not be used between the two steps.
    TransmitScheduler instance = new TransmitScheduler();
    membersInjector.injectMembers(instance);
    return instance;
  }

  public static Factory<TransmitScheduler> create(
      MembersInjector<TransmitScheduler> membersInjector) {
    return new TransmitSchedulerFactory(membersInjector);
  }

  @Override
  public TransmitScheduler get() {
    return create();
  }
}
