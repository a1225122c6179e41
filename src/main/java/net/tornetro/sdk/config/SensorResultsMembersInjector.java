/*
 * Fills the injected statusPrefs field of an already built SensorResults from a provider;
 * SensorResultsFactory calls it right after construction. A null target is rejected with
 * NullPointerException. The provider check is an assert and runs only when assertions are enabled.
 */
package net.tornetro.sdk.config;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SensorResultsMembersInjector implements MembersInjector<SensorResults> {
  private final Provider<DsrPrefs> statusPrefsProvider;

  public SensorResultsMembersInjector(
      Provider<DsrPrefs> statusPrefsProvider) {  
    assert statusPrefsProvider != null;
    this.statusPrefsProvider = statusPrefsProvider;
  }

  @Override
  public void injectMembers(SensorResults instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.statusPrefs = statusPrefsProvider.get();
  }

  public static MembersInjector<SensorResults> create(
      Provider<DsrPrefs> statusPrefsProvider) {
    return new SensorResultsMembersInjector(statusPrefsProvider);
  }
}
