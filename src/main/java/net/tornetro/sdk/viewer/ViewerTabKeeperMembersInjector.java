/*
 * Fills a ViewerTabKeeper's two @Inject fields, context and webViewConverter, from providers held
 * since construction, and asks both providers again on each injectMembers call.
 */
package net.tornetro.sdk.viewer;

import android.content.Context;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ViewerTabKeeperMembersInjector implements MembersInjector<ViewerTabKeeper> {
  private final Provider<Context> contextProvider;
  private final Provider<WebViewConverter> webViewConverterProvider;

  public ViewerTabKeeperMembersInjector(
      Provider<Context> contextProvider, Provider<WebViewConverter> webViewConverterProvider) {
    // The asserts reject null providers only when JVM assertions are enabled; otherwise a null
    // provider fails later, on the first injectMembers call.
    assert contextProvider != null;
    this.contextProvider = contextProvider;
    assert webViewConverterProvider != null;
    this.webViewConverterProvider = webViewConverterProvider;
  }

  @Override
  public void injectMembers(ViewerTabKeeper instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Direct assignment relies on both fields being package-visible in ViewerTabKeeper.
    instance.context = contextProvider.get();
    instance.webViewConverter = webViewConverterProvider.get();
  }

  public static MembersInjector<ViewerTabKeeper> create(
      Provider<Context> contextProvider, Provider<WebViewConverter> webViewConverterProvider) {
    return new ViewerTabKeeperMembersInjector(contextProvider, webViewConverterProvider);
  }
}
