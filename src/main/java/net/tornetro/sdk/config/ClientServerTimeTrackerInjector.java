package net.tornetro.sdk.config;

import dagger.MembersInjector;

import javax.inject.Provider;

import net.tornetro.sdk.utils.SystemClock2;
import net.tornetro.sdk.utils.TornetroPreferences;

public final class ClientServerTimeTrackerInjector implements MembersInjector<ClientServerTimeTracker> {
  private final Provider<SystemClock2> clockProvider;
  private final Provider<TornetroPreferences> prefsProvider;

  public ClientServerTimeTrackerInjector(Provider<SystemClock2> clockProvider, Provider<TornetroPreferences> prefsProvider) {
    assert clockProvider != null;
    this.clockProvider = clockProvider;
    assert prefsProvider != null;
    this.prefsProvider = prefsProvider;
  }

  @Override
  public void injectMembers(ClientServerTimeTracker instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.clock = clockProvider.get();
    instance.prefs = prefsProvider.get();
  }

  public static MembersInjector<ClientServerTimeTracker> create(Provider<SystemClock2> clockProvider, Provider<TornetroPreferences> prefsProvider) {
    return new ClientServerTimeTrackerInjector(clockProvider, prefsProvider);
  }
}
