package net.tornetro.sdk.viewer;

import dagger.MembersInjector;
import dagger.internal.Factory;

public final class ProxyWebViewClient_Factory implements Factory<ProxyWebViewClient> {
  private final MembersInjector<ProxyWebViewClient> membersInjector;

  public ProxyWebViewClient_Factory(MembersInjector<ProxyWebViewClient> membersInjector) {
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
    return new ProxyWebViewClient_Factory(membersInjector);
  }
}
