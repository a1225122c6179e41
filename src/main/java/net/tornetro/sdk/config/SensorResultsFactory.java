/*
 * Dagger provider for SensorResults. Each get call builds a new instance with the no-argument
 * constructor. It then has the members injector fill the injected fields, so statusPrefs is set
 * before the instance is handed out.
 */
package net.tornetro.sdk.config;

import dagger.MembersInjector;
import dagger.internal.Factory;

public final class SensorResultsFactory implements Factory<SensorResults> {
  private final MembersInjector<SensorResults> membersInjector;

  public SensorResultsFactory(MembersInjector<SensorResults> membersInjector) {
    assert membersInjector != null;
    this.membersInjector = membersInjector;
  }

  @Override
  public SensorResults get() {
    SensorResults instance = new SensorResults();
    membersInjector.injectMembers(instance);
    return instance;
  }

  public static Factory<SensorResults> create(MembersInjector<SensorResults> membersInjector) {
    return new SensorResultsFactory(membersInjector);
  }
}
