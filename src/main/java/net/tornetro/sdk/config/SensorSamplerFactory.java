/*
 * Dagger provider for SensorSampler. Each get call builds a new instance with the no-argument
 * constructor. It then has the members injector fill all injected fields before the instance is
 * handed out.
 */
package net.tornetro.sdk.config;

import dagger.MembersInjector;
import dagger.internal.Factory;

public final class SensorSamplerFactory implements Factory<SensorSampler> {
  private final MembersInjector<SensorSampler> membersInjector;

  public SensorSamplerFactory(MembersInjector<SensorSampler> membersInjector) {
    assert membersInjector != null;
    this.membersInjector = membersInjector;
  }

  @Override
  public SensorSampler get() {
    SensorSampler instance = new SensorSampler();
    membersInjector.injectMembers(instance);
    return instance;
  }

  public static Factory<SensorSampler> create(MembersInjector<SensorSampler> membersInjector) {
    return new SensorSamplerFactory(membersInjector);
  }
}
