package app.websettings;

import android.annotation.SuppressLint;
import android.webkit.WebSettings;

import java.util.Set;

public class DelegatingWebSettings extends WebSettings {

    private final Set<WebSettings> delegates;

    WebSettings getFirstDelegate() {
        return delegates.iterator().next();
    }

    protected void forEachDelegate(SettingsCallback callback) {
        for (WebSettings delegatedSettings : delegates) {
            callback.apply(delegatedSettings);
        }
    }

    public DelegatingWebSettings(Set<WebSettings> delegatedSettings) {
        this.delegates = delegatedSettings;
    }

    @Override
    public void setAllowUniversalAccessFromFileURLs(boolean flag) {
        forEachDelegate(new SettingsCallback() {
            @Override
            public void apply(WebSettings settings) {
                settings.setAllowUniversalAccessFromFileURLs(flag);
            }
        });
    }

    @Override
    public void setAllowFileAccessFromFileURLs(boolean flag) {
        forEachDelegate(new SettingsCallback() {
            @Override
            public void apply(WebSettings settings) {
                settings.setAllowFileAccessFromFileURLs(flag);
            }
        });
    }

    @Override
    public void setPluginState(final PluginState state) {
        forEachDelegate(new SettingsCallback() {
            @Override
            public void apply(WebSettings settings) {
                settings.setPluginState(state);
            }
        });
    }

    @Override
    public void setDatabasePath(final String databasePath) {
        forEachDelegate(new SettingsCallback() {
            @Override
            public void apply(WebSettings settings) {
                settings.setDatabasePath(databasePath);
            }
        });
    }

    @Override
    public boolean getAllowUniversalAccessFromFileURLs() {
        return getFirstDelegate().getAllowUniversalAccessFromFileURLs();
    }

    @Override
    public boolean getAllowFileAccessFromFileURLs() {
        return getFirstDelegate().getAllowFileAccessFromFileURLs();
    }

    @Override
    public void setSupportZoom(final boolean support) {
        forEachDelegate(new SettingsCallback() {
            @Override
            public void apply(WebSettings settings) {
                settings.setSupportZoom(support);
            }
        });
    }

    @Override
    public boolean supportZoom() {
        return getFirstDelegate().supportZoom();
    }

    @Override
    public void setMediaPlaybackRequiresUserGesture(final boolean require) {
        forEachDelegate(new SettingsCallback() {
            @Override
            public void apply(WebSettings settings) {
                settings.setMediaPlaybackRequiresUserGesture(require);

            }
        });
    }

    @Override
    public boolean getMediaPlaybackRequiresUserGesture() {
        return getFirstDelegate().getMediaPlaybackRequiresUserGesture();
    }

    @Override
    public void setBuiltInZoomControls(boolean enabled) {
        forEachDelegate(new SettingsCallback() {
            @Override
            public void apply(WebSettings settings) {
                settings.setBuiltInZoomControls(enabled);
            }
        });
    }

    @Override
    public boolean getBuiltInZoomControls() {
        return getFirstDelegate().getBuiltInZoomControls();
    }

    @Override
    public void setDisplayZoomControls(final boolean enabled) {
        forEachDelegate(new SettingsCallback() {
            @Override
            public void apply(WebSettings settings) {
                settings.setDisplayZoomControls(enabled);
            }
        });
    }

    @Override
    public boolean getDisplayZoomControls() {
        return getFirstDelegate().getDisplayZoomControls();
    }

    @Override
    public void setAllowFileAccess(final boolean allow) {
        forEachDelegate(new SettingsCallback() {
            @Override
            public void apply(WebSettings settings) {
                settings.setAllowFileAccess(allow);
            }
        });
    }

    @Override
    public boolean getAllowFileAccess() {
        return getFirstDelegate().getAllowFileAccess();
    }

    @Override
    public void setAllowContentAccess(final boolean allow) {
        forEachDelegate(new SettingsCallback() {
            @Override
            public void apply(WebSettings settings) {
                settings.setAllowContentAccess(allow);
            }
        });
    }

    @Override
    public boolean getAllowContentAccess() {
        return getFirstDelegate().getAllowContentAccess();
    }

    @Override
    public void setLoadWithOverviewMode(final boolean overview) {
        forEachDelegate(new SettingsCallback() {
            @Override
            public void apply(WebSettings settings) {
                settings.setLoadWithOverviewMode(overview);
            }
        });
    }

    @Override
    public boolean getLoadWithOverviewMode() {
        return getFirstDelegate().getLoadWithOverviewMode();
    }

    @Override
    public void setEnableSmoothTransition(final boolean enable) {
        forEachDelegate(new SettingsCallback() {
            @Override
            public void apply(WebSettings settings) {
                settings.setEnableSmoothTransition(enable);
            }
        });
    }

    @Override
    public boolean enableSmoothTransition() {
        return getFirstDelegate().enableSmoothTransition();
    }

    @Override
    public void setSaveFormData(final boolean save) {
        forEachDelegate(new SettingsCallback() {
            @Override
            public void apply(WebSettings settings) {
                settings.setSaveFormData(save);
            }
        });
    }

    @Override
    public boolean getSaveFormData() {
        return getFirstDelegate().getSaveFormData();
    }

    @Override
    public void setSavePassword(final boolean save) {
        forEachDelegate(new SettingsCallback() {
            @Override
            public void apply(WebSettings settings) {
                settings.setSavePassword(save);
            }
        });
    }

    @Override
    public boolean getSavePassword() {
        return getFirstDelegate().getSavePassword();
    }

    @Override
    public void setTextZoom(final int textZoom) {
        forEachDelegate(new SettingsCallback() {
            @Override
            public void apply(WebSettings settings) {
                settings.setTextZoom(textZoom);
            }
        });
    }

    @Override
    public int getTextZoom() {
        return getFirstDelegate().getTextZoom();
    }

    @Override
    public synchronized void setTextSize(final WebSettings.TextSize t) {
        forEachDelegate(new SettingsCallback() {
            @Override
            public void apply(WebSettings settings) {
                settings.setTextSize(t);
            }
        });
    }

    @Override
    public synchronized TextSize getTextSize() {
        return getFirstDelegate().getTextSize();
    }

    @Override
    public void setDefaultZoom(final WebSettings.ZoomDensity setTextSize) {
        forEachDelegate(new SettingsCallback() {
            @Override
            public void apply(WebSettings settings) {
                settings.setDefaultZoom(setTextSize);
            }
        });
    }

    @Override
    public ZoomDensity getDefaultZoom() {
        return getFirstDelegate().getDefaultZoom();
    }

    @Override
    public void setLightTouchEnabled(final boolean enabled) {
        forEachDelegate(new SettingsCallback() {
            @Override
            public void apply(WebSettings settings) {
                settings.setLightTouchEnabled(enabled);
            }
        });
    }

    @Override
    public boolean getLightTouchEnabled() {
        return getFirstDelegate().getLightTouchEnabled();
    }

    @Override
    public void setUseWideViewPort(final boolean use) {
        forEachDelegate(new SettingsCallback() {
            @Override
            public void apply(WebSettings settings) {
                settings.setUseWideViewPort(use);
            }
        });
    }

    @Override
    public boolean getUseWideViewPort() {
        return getFirstDelegate().getUseWideViewPort();
    }

    @Override
    public void setSupportMultipleWindows(final boolean support) {
        forEachDelegate(new SettingsCallback() {
            @Override
            public void apply(WebSettings settings) {
                settings.setSupportMultipleWindows(support);
            }
        });
    }

    @Override
    public boolean supportMultipleWindows() {
        return getFirstDelegate().supportMultipleWindows();
    }

    @Override
    public void setLayoutAlgorithm(final WebSettings.LayoutAlgorithm l) {
        forEachDelegate(new SettingsCallback() {
            @Override
            public void apply(WebSettings settings) {
                settings.setLayoutAlgorithm(l);
            }
        });
    }

    @Override
    public LayoutAlgorithm getLayoutAlgorithm() {
        return getFirstDelegate().getLayoutAlgorithm();
    }

    @Override
    public void setStandardFontFamily(final String font) {
        forEachDelegate(new SettingsCallback() {
            @Override
            public void apply(WebSettings settings) {
                settings.setStandardFontFamily(font);
            }
        });
    }

    @Override
    public String getStandardFontFamily() {
        return getFirstDelegate().getStandardFontFamily();
    }

    @Override
    public void setFixedFontFamily(final String font) {
        forEachDelegate(new SettingsCallback() {
            @Override
            public void apply(WebSettings settings) {
                settings.setFixedFontFamily(font);
            }
        });
    }

    @Override
    public String getFixedFontFamily() {
        return getFirstDelegate().getFixedFontFamily();
    }

    @Override
    public void setSansSerifFontFamily(final String font) {
        forEachDelegate(new SettingsCallback() {
            @Override
            public void apply(WebSettings settings) {
                settings.setSansSerifFontFamily(font);
            }
        });
    }

    @Override
    public String getSansSerifFontFamily() {
        return getFirstDelegate().getSansSerifFontFamily();
    }

    @Override
    public void setSerifFontFamily(final String font) {
        forEachDelegate(new SettingsCallback() {
            @Override
            public void apply(WebSettings settings) {
                settings.setSerifFontFamily(font);
            }
        });
    }

    @Override
    public String getSerifFontFamily() {
        return getFirstDelegate().getSerifFontFamily();
    }

    @Override
    public void setCursiveFontFamily(final String font) {
        forEachDelegate(new SettingsCallback() {
            @Override
            public void apply(WebSettings settings) {
                settings.setCursiveFontFamily(font);
            }
        });
    }

    @Override
    public String getCursiveFontFamily() {
        return getFirstDelegate().getCursiveFontFamily();
    }

    @Override
    public void setFantasyFontFamily(final String font) {
        forEachDelegate(new SettingsCallback() {
            @Override
            public void apply(WebSettings settings) {
                settings.setFantasyFontFamily(font);
            }
        });
    }

    @Override
    public String getFantasyFontFamily() {
        return getFirstDelegate().getFantasyFontFamily();
    }

    @Override
    public void setMinimumFontSize(final int size) {
        forEachDelegate(new SettingsCallback() {
            @Override
            public void apply(WebSettings settings) {
                settings.setMinimumFontSize(size);
            }

        });
    }

    @Override
    public int getMinimumFontSize() {
        return getFirstDelegate().getMinimumFontSize();
    }

    @Override
    public void setMinimumLogicalFontSize(final int size) {
        forEachDelegate(new SettingsCallback() {
            @Override
            public void apply(WebSettings settings) {
                settings.setMinimumLogicalFontSize(size);
            }
        });
    }

    @Override
    public int getMinimumLogicalFontSize() {
        return getFirstDelegate().getMinimumLogicalFontSize();
    }

    @Override
    public void setDefaultFontSize(final int size) {
        forEachDelegate(new SettingsCallback() {
            @Override
            public void apply(WebSettings settings) {
                settings.setDefaultFontSize(size);
            }
        });
    }

    @Override
    public int getDefaultFontSize() {
        return getFirstDelegate().getDefaultFontSize();
    }

    @Override
    public void setDefaultFixedFontSize(final int size) {
        forEachDelegate(new SettingsCallback() {
            @Override
            public void apply(WebSettings settings) {
                settings.setDefaultFixedFontSize(size);
            }
        });
    }

    @Override
    public int getDefaultFixedFontSize() {
        return getFirstDelegate().getDefaultFixedFontSize();
    }

    @Override
    public void setLoadsImagesAutomatically(final boolean flag) {
        forEachDelegate(new SettingsCallback() {
            @Override
            public void apply(WebSettings settings) {
                settings.setLoadsImagesAutomatically(flag);
            }
        });
    }

    @Override
    public boolean getLoadsImagesAutomatically() {
        return getFirstDelegate().getLoadsImagesAutomatically();
    }

    @Override
    public void setBlockNetworkImage(final boolean flag) {
        forEachDelegate(new SettingsCallback() {
            @Override
            public void apply(WebSettings settings) {
                settings.setBlockNetworkImage(flag);
            }
        });
    }

    @Override
    public boolean getBlockNetworkImage() {
        return getFirstDelegate().getBlockNetworkImage();
    }

    @Override
    public void setBlockNetworkLoads(final boolean flag) {
        forEachDelegate(new SettingsCallback() {
            @Override
            public void apply(WebSettings settings) {
                settings.setBlockNetworkLoads(flag);
            }
        });
    }

    @Override
    public boolean getBlockNetworkLoads() {
        return getFirstDelegate().getBlockNetworkLoads();
    }

    @Override
    public void setJavaScriptEnabled(final boolean flag) {
        forEachDelegate(new SettingsCallback() {
            @SuppressLint("SetJavaScriptEnabled")
            @Override
            public void apply(WebSettings settings) {
                settings.setJavaScriptEnabled(flag);
            }
        });
    }

    @Override
    public void setGeolocationDatabasePath(final String databasePath) {
        forEachDelegate(new SettingsCallback() {
            @Override
            public void apply(WebSettings settings) {
                settings.setGeolocationDatabasePath(databasePath);
            }
        });
    }

    @Override
    public void setAppCacheEnabled(final boolean flag) {
        forEachDelegate(new SettingsCallback() {
            @Override
            public void apply(WebSettings settings) {
                settings.setAppCacheEnabled(flag);
            }
        });
    }

    @Override
    public void setAppCachePath(final String appCachePath) {
        forEachDelegate(new SettingsCallback() {
            @Override
            public void apply(WebSettings settings) {
                settings.setAppCachePath(appCachePath);
            }
        });
    }

    @Deprecated
    @Override
    public void setAppCacheMaxSize(final long appCacheMaxSize) {
        forEachDelegate(new SettingsCallback() {
            @Override
            public void apply(WebSettings settings) {
                settings.setAppCacheMaxSize(appCacheMaxSize);
            }
        });
    }

    @Override
    public void setDatabaseEnabled(final boolean flag) {
        forEachDelegate(new SettingsCallback() {
            @Override
            public void apply(WebSettings settings) {
                settings.setDatabaseEnabled(flag);
            }
        });
    }

    @Override
    public void setDomStorageEnabled(final boolean flag) {
        forEachDelegate(new SettingsCallback() {
            @Override
            public void apply(WebSettings settings) {
                settings.setDomStorageEnabled(flag);
            }
        });
    }

    @Override
    public boolean getDomStorageEnabled() {
        return getFirstDelegate().getDomStorageEnabled();
    }

    @Deprecated
    @Override
    public String getDatabasePath() {
        return getFirstDelegate().getDatabasePath();
    }

    @Override
    public boolean getDatabaseEnabled() {
        return getFirstDelegate().getDatabaseEnabled();
    }

    @Override
    public void setGeolocationEnabled(final boolean flag) {
        forEachDelegate(new SettingsCallback() {
            @Override
            public void apply(WebSettings settings) {
                settings.setGeolocationEnabled(flag);
            }
        });
    }

    @Override
    public boolean getJavaScriptEnabled() {
        return getFirstDelegate().getJavaScriptEnabled();
    }

    @Deprecated
    @Override
    public PluginState getPluginState() {
        return getFirstDelegate().getPluginState();
    }

    @Override
    public void setJavaScriptCanOpenWindowsAutomatically(final boolean flag) {
        forEachDelegate(new SettingsCallback() {
            @Override
            public void apply(WebSettings settings) {
                settings.setJavaScriptCanOpenWindowsAutomatically(flag);
            }
        });
    }

    @Override
    public boolean getJavaScriptCanOpenWindowsAutomatically() {
        return getFirstDelegate().getJavaScriptCanOpenWindowsAutomatically();
    }

    @Override
    public void setDefaultTextEncodingName(final String encoding) {
        forEachDelegate(new SettingsCallback() {
            @Override
            public void apply(WebSettings settings) {
                settings.setDefaultTextEncodingName(encoding);
            }
        });
    }

    @Override
    public String getDefaultTextEncodingName() {
        return getFirstDelegate().getDefaultTextEncodingName();
    }

    @Override
    public void setUserAgentString(final String ua) {
        forEachDelegate(new SettingsCallback() {
            @Override
            public void apply(WebSettings settings) {
                settings.setUserAgentString(ua);
            }
        });
    }

    @Override
    public String getUserAgentString() {
        return getFirstDelegate().getUserAgentString();
    }

    @Override
    public void setNeedInitialFocus(final boolean flag) {
        forEachDelegate(new SettingsCallback() {
            @Override
            public void apply(WebSettings settings) {
                settings.setNeedInitialFocus(flag);
            }
        });
    }

    @Deprecated
    @Override
    public void setRenderPriority(final RenderPriority priority) {
        forEachDelegate(new SettingsCallback() {
            @Override
            public void apply(WebSettings settings) {
                settings.setRenderPriority(priority);
            }
        });
    }

    @Override
    public void setCacheMode(final int mode) {
        forEachDelegate(new SettingsCallback() {
            @Override
            public void apply(WebSettings settings) {
                settings.setCacheMode(mode);
            }
        });
    }

    @Override
    public int getCacheMode() {
        return getFirstDelegate().getCacheMode();
    }

    @Override
    public void setMixedContentMode(int mode) {
    }

    public int getMixedContentMode() {
        return 0;
    }

    public void setOffscreenPreRaster(boolean enabled) {

    }

    public boolean getOffscreenPreRaster() {
        return false;
    }

    public void setDisabledActionModeMenuItems(int menuItems) {

    }

    public int getDisabledActionModeMenuItems() {
        return WebSettings.MENU_ITEM_NONE;
    }

    @Override
    public void setNavDump(boolean enabled) {
        forEachDelegate(new SettingsCallback() {
            @Override
            public void apply(WebSettings settings) {
                settings.setNavDump(enabled);
            }
        });
    }

    @Override
    public boolean getNavDump() {
        return getFirstDelegate().getNavDump();
    }

    @Override
    public void setUseWebViewBackgroundForOverscrollBackground(boolean view) {
        forEachDelegate(new SettingsCallback() {
            @Override
            public void apply(WebSettings settings) {
                settings.setUseWebViewBackgroundForOverscrollBackground(view);
            }
        });
    }

    @Override
    public boolean getUseWebViewBackgroundForOverscrollBackground() {
        return getFirstDelegate().getUseWebViewBackgroundForOverscrollBackground();
    }

    @Override
    public void setAcceptThirdPartyCookies(boolean accept) {
        forEachDelegate(new SettingsCallback() {
            @Override
            public void apply(WebSettings settings) {
                settings.setAcceptThirdPartyCookies(accept);
            }
        });
    }

    @Override
    public boolean getAcceptThirdPartyCookies() {
        return getFirstDelegate().getAcceptThirdPartyCookies();
    }

    @Override
    public void setUserAgent(int ua) {
        forEachDelegate(new SettingsCallback() {
            @Override
            public void apply(WebSettings settings) {
                settings.setUserAgent(ua);
            }
        });
    }

    @Override
    public int getUserAgent() {
        return getFirstDelegate().getUserAgent();
    }

    @Override
    public void setPluginsEnabled(boolean flag) {
        forEachDelegate(new SettingsCallback() {
            @Override
            public void apply(WebSettings settings) {
                settings.setPluginsEnabled(flag);
            }
        });
    }

    @Override
    public boolean getPluginsEnabled() {
        return getFirstDelegate().getPluginsEnabled();
    }

    @Override
    public void setVideoOverlayForEmbeddedEncryptedVideoEnabled(boolean flag) {
        forEachDelegate(new SettingsCallback() {
            @Override
            public void apply(WebSettings settings) {
                settings.setVideoOverlayForEmbeddedEncryptedVideoEnabled(flag);
            }
        });
    }

    @Override
    public boolean getVideoOverlayForEmbeddedEncryptedVideoEnabled() {
        return getFirstDelegate().getVideoOverlayForEmbeddedEncryptedVideoEnabled();
    }

    @Override
    public void setSafeBrowsingEnabled(boolean enabled) {
        forEachDelegate(new SettingsCallback() {
            @Override
            public void apply(WebSettings settings) {
                settings.setSafeBrowsingEnabled(enabled);
            }
        });
    }

    @Override
    public boolean getSafeBrowsingEnabled() {
        return getFirstDelegate().getSafeBrowsingEnabled();
    }

    interface SettingsCallback {
        void apply(WebSettings settings);
    }
}
