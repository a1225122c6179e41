/*
 * Factory that builds a new GcmRegistrationStore on every get. It passes the preferences taken
 * from the provider at that moment into the injected constructor, and no fields are injected
 * afterwards.
 */
package net.tornetro.sdk.utils;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class GcmRegistrationStoreFactory implements Factory<GcmRegistrationStore> {
  private final Provider<TornetroPreferences> prefsProvider;

  public GcmRegistrationStoreFactory(Provider<TornetroPreferences> prefsProvider) {  
    assert prefsProvider != null;
    this.prefsProvider = prefsProvider;
  }

  public GcmRegistrationStore createInstance() {
    return new GcmRegistrationStore(prefsProvider.get());
  }

  public static Factory<GcmRegistrationStore> create(Provider<TornetroPreferences> prefsProvider) {
    return new GcmRegistrationStoreFactory(prefsProvider);
  }

  @Override
  public GcmRegistrationStore get() {
    return createInstance();
  }
}
