/*
 * Produces a PolicyFetcher on each get() call: it runs the no-argument constructor, then fills the
 * @Inject fields through the supplied members injector. The factory keeps no instance, so every
 * call returns a new object.
 */
package net.tornetro.sdk.config;

import dagger.MembersInjector;
import dagger.internal.Factory;

public final class PolicyFetcherFactory implements Factory<PolicyFetcher> {
  private final MembersInjector<PolicyFetcher> membersInjector;

  public PolicyFetcherFactory(MembersInjector<PolicyFetcher> membersInjector) {
    assert membersInjector != null;
    this.membersInjector = membersInjector;
  }

  @Override
  public PolicyFetcher get() {
    return createFetcher();
  }

  public PolicyFetcher createFetcher() {
    PolicyFetcher instance = new PolicyFetcher();
    membersInjector.injectMembers(instance);
    return instance;
  }

  public static Factory<PolicyFetcher> create(MembersInjector<PolicyFetcher> membersInjector) {
    return new PolicyFetcherFactory(membersInjector);
  }
}
