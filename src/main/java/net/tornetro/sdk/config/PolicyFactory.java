/*
 * Builds PolicyManager instances for Dagger by taking one object from each of five providers per
 * call. get and createInstance do the same work, and create is a static shortcut for the
 * constructor. Whether repeated calls share objects depends on the providers passed in, not on
 * this class.
 */
package net.tornetro.sdk.config;

import dagger.internal.Factory;

import javax.inject.Provider;

import net.tornetro.sdk.utils.SystemClock;
import net.tornetro.sdk.utils.TornetroPreferences;
import net.tornetro.sdk.utils.threads.ThreadManager;

public final class PolicyFactory implements Factory<PolicyManager> {
  private final Provider<TornetroPreferences> prefsProvider;

  private final Provider<SystemClock> clockProvider;

  private final Provider<PolicyVersionMonitor> policyVersionMonitorProvider;

  private final Provider<ThreadManager> threadsProvider;

  private final Provider<ClientServerTimeTracker> timeOffsetTrackerProvider;

  public PolicyFactory(
      Provider<TornetroPreferences> prefsProvider, 
      Provider<SystemClock> clockProvider, 
      Provider<PolicyVersionMonitor> policyVersionMonitorProvider, 
      Provider<ThreadManager> threadsProvider, 
      Provider<ClientServerTimeTracker> clientServerTimeOffsetTrackerProvider) {  
    // assert runs only when assertions are enabled. With them off, a null provider shows up as a
    // NullPointerException at the first createInstance instead of here.
    assert prefsProvider != null;
    this.prefsProvider = prefsProvider;
    assert clockProvider != null;
    this.clockProvider = clockProvider;
    assert policyVersionMonitorProvider != null;
    this.policyVersionMonitorProvider = policyVersionMonitorProvider;
    assert threadsProvider != null;
    this.threadsProvider = threadsProvider;
    assert clientServerTimeOffsetTrackerProvider != null;
    // The field is named timeOffsetTrackerProvider but holds the
    // clientServerTimeOffsetTrackerProvider argument.
    this.timeOffsetTrackerProvider = clientServerTimeOffsetTrackerProvider;
  }

  @Override
  public PolicyManager get() {  
    return createInstance();
  }

  public PolicyManager createInstance() {
    // Calls each provider once per instance, in the PolicyManager constructor's parameter order.
    return new PolicyManager(prefsProvider.get(), clockProvider.get(), policyVersionMonitorProvider.get(), threadsProvider.get(), timeOffsetTrackerProvider.get());
  }

  public static Factory<PolicyManager> create(
      Provider<TornetroPreferences> prefsProvider, 
      Provider<SystemClock> clockProvider, 
      Provider<PolicyVersionMonitor> policyVersionMonitorProvider, 
      Provider<ThreadManager> threadsProvider, 
      Provider<ClientServerTimeTracker> clientServerTimeOffsetTrackerProvider) {  
    return new PolicyFactory(prefsProvider, clockProvider, policyVersionMonitorProvider, threadsProvider, clientServerTimeOffsetTrackerProvider);
  }
}
