/*
 * Supplies WebViewConverter instances for Dagger by constructing one and then running the members
 * injector, which sets the provider that tenserifyWebview later uses to build a proxy client per
 * WebView.
 */
package net.tornetro.sdk.viewer;

import dagger.MembersInjector;
import dagger.internal.Factory;

public final class WebViewConverterFactory implements Factory<WebViewConverter> {
  private final MembersInjector<WebViewConverter> membersInjector;

  public WebViewConverterFactory(MembersInjector<WebViewConverter> membersInjector) {
    assert membersInjector != null;
    this.membersInjector = membersInjector;
  }

  @Override
  public WebViewConverter get() {
    WebViewConverter instance = new WebViewConverter();
    // Without this step tornetroWebViewClient stays null.
    membersInjector.injectMembers(instance);
    return instance;
  }

  public static Factory<WebViewConverter> create(
      MembersInjector<WebViewConverter> membersInjector) {
    return new WebViewConverterFactory(membersInjector);
  }
}
