/*
 * Callback that receives a WebView, a URL and a long timing value when a page has loaded.
 */
package net.tornetro.sdk.api;

import android.webkit.WebView;

public interface IPageLoadEvents {
    void onPageLoaded(WebView view, String url, long timeSinceWebViewSet);
}
