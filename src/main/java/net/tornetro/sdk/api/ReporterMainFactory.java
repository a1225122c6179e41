/*
 * Dagger factory for ReporterMain: get calls the no-argument constructor, then runs the members
 * injector to fill the injected fields, producing a fresh instance on every call; create wraps an
 * injector in a new factory.
 */
package net.tornetro.sdk.api;

import dagger.MembersInjector;
import dagger.internal.Factory;

public final class ReporterMainFactory implements Factory {
  private final MembersInjector<ReporterMain> membersInjector;

  public ReporterMainFactory(MembersInjector<ReporterMain> membersInjector) {
    assert membersInjector != null;
    this.membersInjector = membersInjector;
  }

  public ReporterMain createInstance() {
    ReporterMain instance = new ReporterMain();
    membersInjector.injectMembers(instance);
    return instance;
  }

  public static Factory<ReporterMain> create(
      MembersInjector<ReporterMain> membersInjector) {
    return new ReporterMainFactory(membersInjector);
  }

  @Override
  public Object get() {
    return createInstance();
  }
}
