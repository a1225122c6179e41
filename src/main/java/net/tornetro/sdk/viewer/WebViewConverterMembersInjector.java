/*
 * Sets a WebViewConverter's tornetroWebViewClient field from the provider passed at construction.
 */
package net.tornetro.sdk.viewer;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class WebViewConverterMembersInjector implements MembersInjector<WebViewConverter> {
  private final Provider<ProxyWebViewClient> tornetroWebViewClientProvider;

  public WebViewConverterMembersInjector(
      Provider<ProxyWebViewClient> tornetroWebViewClientProvider) {
    assert tornetroWebViewClientProvider != null;
    this.tornetroWebViewClientProvider = tornetroWebViewClientProvider;
  }

  @Override
  public void injectMembers(WebViewConverter instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The provider itself is stored rather than one client, so tenserifyWebview calls get() again
    // for every WebView it sets up; whether those clients are distinct objects depends on the
    // provider's binding.
    instance.tornetroWebViewClient = tornetroWebViewClientProvider;
  }

  public static MembersInjector<WebViewConverter> create(
      Provider<ProxyWebViewClient> tornetroWebViewClientProvider) {
    return new WebViewConverterMembersInjector(tornetroWebViewClientProvider);
  }
}
