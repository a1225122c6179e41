/*
 * Wraps an external WebViewClient and forwards every callback to it, adding two behaviours: it
 * times page loads and reports the duration to IPageLoadEvents, and it serves requests from the
 * cache when the gate is enabled and a cached stream exists. Dependencies arrive by field
 * injection after construction. setPageEvents must supply the wrapped client before the WebView
 * fires any callback, because each override dereferences it.
 */
package net.tornetro.sdk.viewer;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

import javax.inject.Inject;

import net.tornetro.sdk.api.IPageLoadEvents;
import net.tornetro.sdk.cache.CacheManager;
import net.tornetro.sdk.config.DisableableGate;
import net.tornetro.sdk.proxy.ProxyController;
import net.tornetro.sdk.fetch.ResourceFetcher;
import net.tornetro.sdk.utils.Logger;
import net.tornetro.sdk.utils.SessionTimer;
import net.tornetro.sdk.utils.CachedStreamResponse;
import net.tornetro.sdk.utils.HttpHeaders;

public class ProxyWebViewClient extends WebViewClient {
    private WebViewClient externalWebViewClient;
    private IPageLoadEvents pageLoadEvents;

    @Inject
    ResourceFetcher cacheNetworkCombiner;

    @Inject
    ProxyController proxyServer;

    @Inject
    CacheManager cache;

    @Inject
    public ProxyWebViewClient() {}

    public void setPageEvents(WebViewClient wvc, IPageLoadEvents pageLoadEvents) {
        // A null client is replaced by a plain WebViewClient, so the forwarding calls below always
        // have a target and fall back to the platform default behaviour.
        this.externalWebViewClient = wvc != null ? wvc : new WebViewClient();
        this.pageLoadEvents = pageLoadEvents;
    }

    /**
     * onPageStarted starts a session tagged with the view and the URL, and onPageFinished ends it.
     * The listener reads those tags back by position, so the order passed to start must stay view
     * first, then URL.
     */
    private final SessionTimer pageLoadTracker = new SessionTimer(new SessionTimer.SessionEndListener() {
        @Override
        public void onSessionEnded(long duration, Object[] tags) {
            WebView view = (WebView)tags[0];
            String url = (String)tags[1];

            Logger.i(Logger.LOG_PROXY, "Viewer: onPageLoaded time", duration, "for", url);

            // Read into a local once, so a setPageEvents call between the null check and the call
            // cannot make the call see null.
            IPageLoadEvents pageLoadEvents = ProxyWebViewClient.this.pageLoadEvents;
            if (pageLoadEvents != null) {
                pageLoadEvents.onPageLoaded(view, url, duration);
            }
        }
    });

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Logger.d("Viewer: shouldOverrideUrlLoading for", url);
        return externalWebViewClient.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        pageLoadTracker.start(view, url);
        externalWebViewClient.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        externalWebViewClient.onPageFinished(view, url);
        pageLoadTracker.end();
    }

    /**
     * A null response is the WebView's own signal that a request was not handled, so
     * shouldInterceptInternal returns this constant to mean the external client should decide.
     */
    public static final WebResourceResponse SHOULD_DELEGATE_TO_DECORATED_OBJECT = null;

    @TargetApi(11)
    private WebResourceResponse shouldInterceptInternal(final String url) {
        if (!DisableableGate.isEnabled()) {
            return SHOULD_DELEGATE_TO_DECORATED_OBJECT;
        }

        try {
            Logger.d("Viewer: shouldInterceptRequest url", url);

            // Only URLs that the cache reports as consumable are looked up; for any other URL the
            // response stays null and the request is delegated.
            boolean consumable = cache.isConsumable(url);
            CachedStreamResponse response = consumable ? this.cacheNetworkCombiner.getCachedStream(url) : null;
            boolean has = response != null;

            Logger.d("Viewer: url", url, "cached?", has);

            if (has) {
                Map<String, String> headers = response.headers;
                // The MIME type and encoding come from the cached headers, and the body is the
                // cached stream handed directly to the WebView.
                final HttpHeaders.ContentType contentType = HttpHeaders.parseContentType(headers);

                return new WebResourceResponse(contentType.mimeType, contentType.encoding, response.stream);
            }
        } catch (Exception ex) {
            // Any failure during lookup or header parsing is logged and treated like a cache miss,
            // so the external client still receives the request.
            Logger.e(ex);
        }

        return SHOULD_DELEGATE_TO_DECORATED_OBJECT;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        WebResourceResponse internal = shouldInterceptInternal(url);
        // This is an identity comparison with null: any non-null response from the cache is
        // returned, and the external client is not consulted.
        if (internal == SHOULD_DELEGATE_TO_DECORATED_OBJECT) {
            return externalWebViewClient.shouldInterceptRequest(view, url);
        }
        return internal;
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        externalWebViewClient.onLoadResource(view, url);
    }

    @Override
    public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
        externalWebViewClient.onTooManyRedirects(view, cancelMsg, continueMsg);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        externalWebViewClient.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onFormResubmission(WebView view, Message dontResend, Message resend) {
        externalWebViewClient.onFormResubmission(view, dontResend, resend);
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        externalWebViewClient.doUpdateVisitedHistory(view, url, isReload);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        externalWebViewClient.onReceivedSslError(view, handler, error);
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        externalWebViewClient.onReceivedHttpAuthRequest(view, handler, host, realm);
    }

    @Override
    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
        return externalWebViewClient.shouldOverrideKeyEvent(view, event);
    }

    @Override
    public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
        externalWebViewClient.onUnhandledKeyEvent(view, event);
    }

    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        externalWebViewClient.onScaleChanged(view, oldScale, newScale);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    @Override
    public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
        externalWebViewClient.onReceivedLoginRequest(view, realm, account, args);
    }
}
