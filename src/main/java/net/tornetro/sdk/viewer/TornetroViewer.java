/*
 * A layout that shows whichever WebView the shared tab keeper marks as active, or a plain fallback
 * WebView while the gate is disabled. init must run before loadUrl or the callbacks do anything;
 * it registers with the tab keeper, which calls back on tab switches and finished page loads, and
 * destroy undoes that registration. A static flag allows one initialized viewer at a time: init
 * throws if another is live, and destroy clears the flag even when its cleanup throws.
 */
package net.tornetro.sdk.viewer;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import net.tornetro.sdk.api.IPageLoadEvents;
import net.tornetro.sdk.api.TornetroApi;
import net.tornetro.sdk.config.DisableableGate;
import net.tornetro.sdk.utils.Logger;

public class TornetroViewer extends FrameLayout {
    private boolean isVisibleToUser = false;
    private boolean isInitialized = false;
    private WebView fallbackWebview;

    /**
     * Only a single TornetroViewer may be alive at any given time.
     */
    private static boolean isAnyTornetroViewerAlive = false;

    /**
     * Allows custom changes to the settings of the fallback webview.
     */
    public static ViewerTabKeeper.IWebSettingsSetter webViewSettingsModifier = null;

    public TornetroViewer(Context context) {
        super(context);
    }

    public TornetroViewer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TornetroViewer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Replaces every child with the active tab's WebView. It does nothing before init or after
     * destroy, and nothing when no tab is active.
     */
    private final Runnable tabSwitchInUiCallback = new Runnable() {
        @Override
        public void run() {
            if (!isInitialized) {
                return;
            }

            TabData activeTab = TornetroApi.getWebViewTabKeeper().getActiveTab();
            if (activeTab != null) {
                Logger.d("Viewer:", "lifecycle: tabSwitch", System.identityHashCode(TornetroViewer.this), "active WEBVIEW:", System.identityHashCode(activeTab));
                removeAllViews();
                addView(activeTab.webView);
            }
        }
    };

    /**
     * Handed to the tab keeper. It does not touch views itself but posts the swap to this view's
     * queue, which destroy clears with removeCallbacks.
     */
    private final Runnable tabSwitchCallback = new Runnable() {
        @Override
        public void run() {
            post(tabSwitchInUiCallback);
        }
    };

    private IPageLoadEvents pageLoadExternalEvents;
    /**
     * Forwards finished loads to the external listener, then asks the tab keeper to preload only
     * while setIsVisibleToUser(true) is in effect. Events that arrive before init or after destroy
     * are dropped.
     */
    private final IPageLoadEvents pageLoadEvents = new IPageLoadEvents() {
        @Override
        public void onPageLoaded(WebView view, String url, long duration) {
            if (!isInitialized) {
                return;
            }

            IPageLoadEvents pageLoadExternalEvents = TornetroViewer.this.pageLoadExternalEvents;
            if (pageLoadExternalEvents != null) {
                pageLoadExternalEvents.onPageLoaded(view, url, duration);
            }

            if (isVisibleToUser) {
                TornetroApi.getWebViewTabKeeper().preloadWhileWebviewVisible();
            }
        }
    };

    /**
     * @param webViewClient passed on to the tab keeper together with the page load events
     * @param pageLoadExternalEvents notified when a page has finished loading
     */
    public void init(WebViewClient webViewClient, IPageLoadEvents pageLoadExternalEvents) {
        if (isInEditMode()) {    // nothing to do in the layout editor
            return;
        }

        this.pageLoadExternalEvents = pageLoadExternalEvents;

        Logger.d("Viewer:", "lifecycle: init", System.identityHashCode(this));
        if (TornetroViewer.isAnyTornetroViewerAlive) {
            throw new IllegalStateException("Tried to initialize a TornetroViewer while another one is currently live. You are only allowed to have a single component alive at any given time");
        }

        // The live slot is claimed before the gate check, so the fallback path also counts as the
        // one live viewer and needs destroy to release it.
        setInitializedState(true);

        if (!DisableableGate.isEnabled()) {
            // fall back to a plain webview while the gate is disabled
            fallbackWebview = new WebView(getContext());
            if (webViewSettingsModifier != null) {
                WebSettings settings = fallbackWebview.getSettings();
                webViewSettingsModifier.onModifySettings(settings);
            }
            addView(fallbackWebview);
            return;
        }

        // Registration comes first, and the direct run then shows the current active tab
        // immediately instead of waiting for the next switch.
        TornetroApi.getWebViewTabKeeper().addTabSwitchCallback(tabSwitchCallback);
        TornetroApi.getWebViewTabKeeper().setPageLoadEventsCallback(webViewClient, this.pageLoadEvents);
        tabSwitchInUiCallback.run();
    }

    /**
     * Writes both the instance flag and the static one, so a single call marks this viewer and
     * also claims or frees the one-viewer slot.
     */
    protected void setInitializedState(boolean isInitialized) {
        this.isInitialized = isInitialized;
        TornetroViewer.isAnyTornetroViewerAlive = isInitialized;
    }

    public boolean loadUrl(String url) {
        if (DisableableGate.isEnabled()) {
            return TornetroApi.getWebViewTabKeeper().displayUrl(url);
        } else {
            // Reached only while the gate is disabled. fallbackWebview exists only if init took
            // the fallback branch, so the gate state must match the one seen in init.
            fallbackWebview.loadUrl(url);
            return true;
        }
    }

    public WebSettings getSettings() {
        return TornetroApi.getWebViewTabKeeper().getSettings();
    }

    /**
     * @param isVisibleToUser true while the viewer is shown; finished page loads then start preloading
     */
    public void setIsVisibleToUser(boolean isVisibleToUser) {
        this.isVisibleToUser = isVisibleToUser;
    }

    public void onResume() {
        if (DisableableGate.isEnabled()) {
            TornetroApi.getWebViewTabKeeper().onResume();
        }
    }

    public void onPause() {
        if (DisableableGate.isEnabled()) {
            TornetroApi.getWebViewTabKeeper().onPause();
        }
    }

    /**
     * Releases the callbacks and views of this viewer.
     */
    public void destroy() {
        try {
            Logger.d("Viewer:", "lifecycle: destroy", System.identityHashCode(this));

            if (!isInEditMode()) {
                removeCallbacks(tabSwitchInUiCallback);
                if (DisableableGate.isEnabled()) {
                    TornetroApi.getWebViewTabKeeper().removeTabSwitchCallback(tabSwitchCallback);
                    TornetroApi.getWebViewTabKeeper().setPageLoadEventsCallback(null, null);
                }
            }

            this.pageLoadExternalEvents = null;
            removeAllViews();
        } finally {
            // Runs in finally, so the live slot is released even if unregistering fails and a new
            // viewer can still be initialized.
            setInitializedState(false);
        }
    }
}
