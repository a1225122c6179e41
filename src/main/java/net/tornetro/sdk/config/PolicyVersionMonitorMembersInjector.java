/*
 * Sets the prefs field of an existing PolicyVersionMonitor from a preferences provider, and
 * rejects a null target with a NullPointerException.
 */
package net.tornetro.sdk.config;

import dagger.MembersInjector;

import javax.inject.Provider;

import net.tornetro.sdk.utils.TornetroPreferences;

public final class PolicyVersionMonitorMembersInjector implements MembersInjector<PolicyVersionMonitor> {
  private final Provider<TornetroPreferences> prefsProvider;

  public PolicyVersionMonitorMembersInjector(Provider<TornetroPreferences> prefsProvider) {  
    assert prefsProvider != null;
    this.prefsProvider = prefsProvider;
  }

  @Override
  public void injectMembers(PolicyVersionMonitor instance) {  
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Takes a value from the provider on each call. Whether it is the same preferences object each
    // time depends on the provider's scope.
    instance.prefs = prefsProvider.get();
  }

  public static MembersInjector<PolicyVersionMonitor> create(Provider<TornetroPreferences> prefsProvider) {  
    return new PolicyVersionMonitorMembersInjector(prefsProvider);
  }
}
