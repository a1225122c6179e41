/*
 * Creates ResourceFetcher instances for Dagger: each get call builds a new fetcher with its
 * no-argument constructor, then has the members injector fill its injected fields.
 */
package net.tornetro.sdk.fetch;

import dagger.MembersInjector;
import dagger.internal.Factory;

public final class ResourceFetcherFactory implements Factory {
  private final MembersInjector<ResourceFetcher> membersInjector;

  public ResourceFetcherFactory(MembersInjector<ResourceFetcher> membersInjector) {
    assert membersInjector != null;
    this.membersInjector = membersInjector;
  }

  public ResourceFetcher createInstance() {
    ResourceFetcher instance = new ResourceFetcher();
    // Injection must follow construction, since every collaborator is an injected field.
    membersInjector.injectMembers(instance);
    return instance;
  }

  public static Factory<ResourceFetcher> create(MembersInjector<ResourceFetcher> membersInjector) {
    return new ResourceFetcherFactory(membersInjector);
  }

  @Override
  public Object get() {
    return createInstance();
  }
}
