package net.tornetro.sdk.viewer;

import dagger.MembersInjector;
import dagger.internal.Factory;

public final class WebViewConverter_Factory implements Factory<WebViewConverter> {
  private final MembersInjector<WebViewConverter> membersInjector;

  public WebViewConverter_Factory(MembersInjector<WebViewConverter> membersInjector) {
    assert membersInjector != null;
    this.membersInjector = membersInjector;
  }

  @Override
  public WebViewConverter get() {
    WebViewConverter instance = new WebViewConverter();
    membersInjector.injectMembers(instance);
    return instance;
  }

  public static Factory<WebViewConverter> create(
      MembersInjector<WebViewConverter> membersInjector) {
    return new WebViewConverter_Factory(membersInjector);
  }
}
