package net.tornetro.sdk.config;

import dagger.MembersInjector;

import javax.inject.Provider;

import net.tornetro.sdk.utils.SystemClock;
import net.tornetro.sdk.utils.TornetroPreferences;

public final class ClientServerTimeTrackerInjector implements MembersInjector<ClientServerTimeTracker> {
  private final Provider<SystemClock> clockProvider;
  private final Provider<TornetroPreferences> prefsProvider;

  public ClientServerTimeTrackerInjector(Provider<SystemClock> clockProvider, Provider<TornetroPreferences> prefsProvider) {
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

  public static MembersInjector<ClientServerTimeTracker> create(Provider<SystemClock> clockProvider, Provider<TornetroPreferences> prefsProvider) {
    return new ClientServerTimeTrackerInjector(clockProvider, prefsProvider);
  }
}
