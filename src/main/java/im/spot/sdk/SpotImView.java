package im.spot.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

/**
 * WebView that loads the standalone conversation page for a spot ID and, once the page's script
 * reports ready, tells it which post to show. Its own WebViewClient stays installed; a client set
 * by callers only receives forwarded callbacks.
 */
public class SpotImView extends WebView {

    private final String spotId;
    private final boolean disableRecommendations;
    /**
     * Bound to the main looper because JavaScript interface methods run on a background thread,
     * while WebView calls must run on the UI thread.
     */
    private final Handler handler;
    private boolean isReady;
    /**
     * Null until setPostId is called; loadPost does nothing while it is null.
     */
    private String postId = null;
    /**
     * Client set by callers; while null, the WebViewClient defaults apply.
     */
    private WebViewClient delegateClient;

    /*package*/ SpotImView(Context context, String spotId, boolean disableRecommendations) {
        super(context);

        this.spotId = spotId;
        this.disableRecommendations = disableRecommendations;
        handler = new Handler(Looper.getMainLooper());

        init();
    }

    private void init() {
        //noinspection SetJavaScriptEnabled
        getSettings().setJavaScriptEnabled(true);
        // super is required because this class's setWebViewClient only stores the delegate and
        // would not install this client.
        super.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                String host = uri.getHost();
                // Spot.IM hosts always load in this WebView and the delegate is not consulted. A
                // URL without a host falls through to the delegate.
                if (host != null && host.contains("spot.im")) {
                    return false; // always load Spot.IM pages
                }

                // Like every callback below, this forwards to the delegate when one is set;
                // callbacks with a return value fall back to the WebViewClient default otherwise.
                if (delegateClient != null) {
                    return delegateClient.shouldOverrideUrlLoading(view, url);
                } else {
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }

            /*
             * Notify the host application that a page has started loading.
             *
             * param view
             *        The WebView that is initiating the callback.
             * param url
             *        The url to be loaded.
             * param favicon
             *        The favicon for this page if it already exists in the
             *        database.
             */
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (delegateClient != null) {
                    delegateClient.onPageStarted(view, url, favicon);
                }
            }

            /*
             * Notify the host application that a page has finished loading.
             *
             * param view
             *        The WebView that is initiating the callback.
             * param url
             *        The url of the page.
             */
            @Override
            public void onPageFinished(WebView view, String url) {
                if (delegateClient != null) {
                    delegateClient.onPageFinished(view, url);
                }
            }

            /*
             * Notify the host application that the WebView will load the
             * resource specified by the given url.
             *
             * param view
             *        The WebView that is initiating the callback.
             * param url
             *        The url of the resource the WebView will load.
             */
            @Override
            public void onLoadResource(WebView view, String url) {
                if (delegateClient != null) {
                    delegateClient.onLoadResource(view, url);
                }
            }

            // Platforms below the targeted API level never call these overloads; TargetApi only
            // silences lint for them.
            @TargetApi(23)
            @Override
            public void onPageCommitVisible(WebView view, String url) {
                if (delegateClient != null) {
                    delegateClient.onPageCommitVisible(view, url);
                }
            }

            @TargetApi(21)
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view,
                                                              WebResourceRequest request) {
                if (delegateClient != null) {
                    return delegateClient.shouldInterceptRequest(view, request);
                } else {
                    return super.shouldInterceptRequest(view, request);
                }
            }

            @Override
            public void onTooManyRedirects(WebView view, Message cancelMsg,
                                           Message continueMsg) {
                if (delegateClient != null) {
                    delegateClient.onTooManyRedirects(view, cancelMsg, continueMsg);
                }
            }

            /*
             * Report an error to the host application. These errors are unrecoverable
             * (i.e. the main resource is unavailable). The errorCode parameter
             * corresponds to one of the ERROR_* constants.
             *
             * param view
             *        The WebView that is initiating the callback.
             * param errorCode
             *        The error code corresponding to an ERROR_* value.
             * param description
             *        A String describing the error.
             * param failingUrl
             *        The url that failed to load.
             */
            @SuppressWarnings("deprecation")
            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                if (delegateClient != null) {
                    delegateClient.onReceivedError(view, errorCode, description, failingUrl);
                }
            }

            @TargetApi(23)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                                        WebResourceError error) {
                if (delegateClient != null) {
                    delegateClient.onReceivedError(view, request, error);
                }
            }

            @TargetApi(23)
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                            WebResourceResponse errorResponse) {
                if (delegateClient != null) {
                    delegateClient.onReceivedHttpError(view, request, errorResponse);
                }
            }

            @Override
            public void onFormResubmission(WebView view, Message dontResend,
                                           Message resend) {
                if (delegateClient != null) {
                    delegateClient.onFormResubmission(view, dontResend, resend);
                }
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url,
                                               boolean isReload) {
                if (delegateClient != null) {
                    delegateClient.doUpdateVisitedHistory(view, url, isReload);
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                           SslError error) {
                if (delegateClient != null) {
                    delegateClient.onReceivedSslError(view, handler, error);
                } else {
                    super.onReceivedSslError(view, handler, error);
                }
            }

            @TargetApi(21)
            @Override
            public void onReceivedClientCertRequest(WebView view,
                                                    ClientCertRequest request) {
                if (delegateClient != null) {
                    delegateClient.onReceivedClientCertRequest(view, request);
                }
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view,
                                                  HttpAuthHandler handler, String host, String realm) {
                if (delegateClient != null) {
                    delegateClient.onReceivedHttpAuthRequest(view, handler, host, realm);
                }
            }

            @Override
            public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
                if (delegateClient != null) {
                    return delegateClient.shouldOverrideKeyEvent(view, event);
                } else {
                    return super.shouldOverrideKeyEvent(view, event);
                }
            }

            @Override
            public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
                if (delegateClient != null) {
                    delegateClient.onUnhandledKeyEvent(view, event);
                }
            }

            @Override
            public void onScaleChanged(WebView view, float oldScale,
                                       float newScale) {
                if (delegateClient != null) {
                    delegateClient.onScaleChanged(view, oldScale, newScale);
                }
            }

            @Override
            public void onReceivedLoginRequest(WebView view, String realm,
                                               String account, String args) {
                if (delegateClient != null) {
                    delegateClient.onReceivedLoginRequest(view, realm, account, args);
                }
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view,
                                                              String url) {
                if (delegateClient != null) {
                    return delegateClient.shouldInterceptRequest(view, url);
                } else {
                    return super.shouldInterceptRequest(view, url);
                }
            }
        });
        setWebChromeClient(new WebChromeClient());
        // The page calls SPOTIM_MOBILE.hostApiReady() once its API exists, so the interface name
        // must match what the page uses.
        addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void hostApiReady() {
                // Flag first, then post: the posted loadPost applies a postId set before
                // readiness, and later setPostId calls load directly.
                isReady = true;
                handler.post(new Runnable() {
                    public void run() {
                        loadPost();
                        // Lets SpotIm preload a replacement if its slot was emptied while this
                        // view was loading.
                        SpotIm.sharedInstance().onFinishedLoadingSpotim();
                    }
                });
            }
        }, "SPOTIM_MOBILE");
        String url = String.format("https://s3.amazonaws.com/standalone-conversation.spot.im/index.html?spot_id=%s", this.spotId);
        loadUrl(url);
    }

    private void loadPost() {
        if (isReady && postId != null) {
            // JSONObject.quote makes the ID a valid JavaScript string literal, and "%" becomes
            // "%25" because a javascript: URL is percent-decoded before it runs. Example: 50%off
            // is sent as "50%25off" and the script receives "50%off".
            String url = "javascript:window.SPOTIM.setPostId('standalone', " + JSONObject.quote(postId).replace("%", "%25") + ");";
            loadUrl(url);
        }
    }

    /**
     * Sets the WebViewClient that will receive various notifications and requests.
     * @param client An implementation of WebViewClient
     */
    @Override
    public void setWebViewClient(WebViewClient client) {
        // Does not replace the internal client, only where its callbacks go; passing null restores
        // the default behaviour.
        delegateClient = client;
    }

    @Override
    protected void onDetachedFromWindow() {
        stopLoading();
        super.onDetachedFromWindow();
    }

    /**
     * Loads the conversation associated with the provided post ID. If the SDK has not finished loading,
     * this function will wait until the SDK has initialized to load the conversation.
     * @param postId The post ID of the conversation
     */
    public synchronized void setPostId(String postId) {
        // Safe to call before the page is ready: the ID is kept and loaded once hostApiReady
        // arrives. A second call replaces the ID and, when ready, loads the new one.
        this.postId = postId;
        loadPost();
    }

    /*package*/ boolean isReady() {
        return this.isReady;
    }
}
