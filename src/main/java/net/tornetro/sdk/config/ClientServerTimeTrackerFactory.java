package net.tornetro.sdk.config;

import dagger.MembersInjector;
import dagger.internal.Factory;

public final class ClientServerTimeTrackerFactory implements Factory<ClientServerTimeTracker> {
  private final MembersInjector<ClientServerTimeTracker> membersInjector;

  public ClientServerTimeTrackerFactory(MembersInjector<ClientServerTimeTracker> membersInjector) {
    assert membersInjector != null;
    this.membersInjector = membersInjector;
  }

  @Override
  public ClientServerTimeTracker get() {
    ClientServerTimeTracker instance = new ClientServerTimeTracker();
    membersInjector.injectMembers(instance);
    return instance;
  }

  public static Factory<ClientServerTimeTracker> create(MembersInjector<ClientServerTimeTracker> membersInjector) {
    return new ClientServerTimeTrackerFactory(membersInjector);
  }
}
