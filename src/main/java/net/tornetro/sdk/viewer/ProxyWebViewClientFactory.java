/*
 * Dagger provider for ProxyWebViewClient: get builds a new instance with the no-argument
 * constructor and then fills its injected fields through the given MembersInjector, so every call
 * returns a fresh, fully injected client.
 */
package net.tornetro.sdk.viewer;

import dagger.MembersInjector;
import dagger.internal.Factory;

public final class ProxyWebViewClientFactory implements Factory<ProxyWebViewClient> {
  private final MembersInjector<ProxyWebViewClient> membersInjector;

  public ProxyWebViewClientFactory(MembersInjector<ProxyWebViewClient> membersInjector) {
    assert membersInjector != null;
    this.membersInjector = membersInjector;
  }

  @Override
  public ProxyWebViewClient get() {
    ProxyWebViewClient instance = new ProxyWebViewClient();
    membersInjector.injectMembers(instance);
    return instance;
  }

  public static Factory<ProxyWebViewClient> create(
      MembersInjector<ProxyWebViewClient> membersInjector) {
    return new ProxyWebViewClientFactory(membersInjector);
  }
}
