package net.tornetro.sdk.api;

import android.content.Context;
import android.support.annotation.NonNull;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.util.Map;

import net.tornetro.sdk.config.DisableableGate;
import net.tornetro.sdk.fetch.CacheMode;
import net.tornetro.sdk.fetch.CallbackRegistry;
import net.tornetro.sdk.fetch.IUrlCallback;
import net.tornetro.sdk.utils.Logger;
import net.tornetro.sdk.utils.SystemServicesModule;
import net.tornetro.sdk.viewer.TornetroViewer;
import net.tornetro.sdk.viewer.ViewerTabKeeper;

/**
 * All public APIs of the SDK.
 */

public class TornetroApi extends TornetroReporterApi{

    /**
     * Null until setMain runs. getWebViewTabKeeper checks for null; the other methods check
     * isActive() instead.
     */
    private static ReporterMain main = null;

    /**
     * Reuses the component already stored on ReporterMain. Only the first call builds one, so
     * later calls ignore their context for SystemServicesModule.
     */
    public static void setMain(Context context){
        SdkFullComponent component = ReporterMain.getComponent();
        if ( component == null) {
            component = SdkComponent.builder()
                            .systemServicesModule(new SystemServicesModule(context))
                            .build();

            ReporterMain.setComponent(component);
        }

        // main is read again from the component on every call and handed to the base class along
        // with that component.
        TornetroApi.main = component.getReporterMain();
        setReporterMain(TornetroApi.main, component);
    }

    public static void init(Context context) {
        init(context, null);
    }

    private static void setManifestComponentsState(Context context, boolean enabled) {
    }

    /**
     * Every Throwable is swallowed here, including the one from a null config, so a disabled init
     * never reaches the host.
     */
    public static void initDisabled(Context context, TornetroConfig config) {
        try {
            TornetroReporterApi.initDisabled(context);
            TornetroViewer.webViewSettingsModifier = config.getWebViewSettingsModifier();
            setManifestComponentsState(context, false);
        } catch(Throwable t) { }
    }

    public static void init(Context context, TornetroConfig config) {
        try {
            // The component outlives any Activity, so only the application context is kept. A null
            // context throws here and lands in the catch below.
            context = context.getApplicationContext();

            initBase();

            if(DisableableGate.isEnabled()) {
                // Initializing default settings

                setMain(context);

                // config is optional; without it none of these three setters is called.
                if (config != null) {
                    TornetroApi.main.setOverridePackageName(config.getPackageName());
                    TornetroApi.main.setWebSettingsSetter(config.getWebViewSettingsModifier());
                    TornetroApi.main.setJpegEnabled(config.imageWatermarkEnabled());
                }

                setManifestComponentsState(context, true);

                //Start the SDK.
                TornetroApi.main.init();
            }

        } catch (Throwable t) {
            // Any failure during init disables the gate instead of propagating to the host app.
            DisableableGate.disable("Tornetro top level error EXCEPTION: "+t);
        }
    }

    /**
     * Report a URL fetch.
     *
     * @param url requested url, either HTTP or HTTPS
     * @param cacheMode cache mode of the request
     */
    public static void fetch(String url, CacheMode cacheMode) {

        // If the SDK is inactive or the call throws, the URL is still fetched directly, so the
        // host always gets a fetch.
        if( isActive() ) {
            try{
                TornetroApi.main.fetchRequestByHost(url, cacheMode);
            } catch (Throwable t) {
                Logger.reportTopLevelUncaughtException(t, "Top level catch in fetch() for URL " + url + ", mode " + cacheMode);

                UrlFetcher.fetchAndDispatch(url);
            }
        }
        else {
            UrlFetcher.fetchAndDispatch(url);
        }
    }

    /**
     * Uses the same fallback as fetch: a direct fetch when the SDK is inactive or fails.
     */
    public static void hitAndUpdate(String url) {
        if( isActive() ) {
            try{
                TornetroApi.main.hitAndUpdate(url);
            } catch (Throwable t) {
                Logger.reportTopLevelUncaughtException(t, "Top level catch in hitAndUpdate() for URL " + url);

                UrlFetcher.fetchAndDispatch(url);
            }
        }
        else {
            UrlFetcher.fetchAndDispatch(url);
        }
    }

    /**
     * Report a URL fetch and return the response stream, or null when the SDK is inactive or fails.
     *
     * @param url requested url, either HTTP or HTTPS
     * @param requestHeaders map containing the request headers for the requested url
     */
    public static TornetroResponseStream fetchUrl(@NonNull String url,
                                                       @NonNull  Map<String, String> requestHeaders,
                                                       @NonNull CacheMode cacheMode){
        // isActive() sits inside the try, so an exception from it also yields null.
        try{
            if( !isActive() )
                return null;

            return TornetroApi.main.fetchUrl(url, requestHeaders, cacheMode);
        } catch (Throwable t) {
            Logger.reportTopLevelUncaughtException(t, "Top level catch in fetchUrl() for URL " + url);

            return null;
        }
    }

    /**
     * Report a URL fetch using HTTP POST and return the response stream, or null when the SDK is inactive or fails.
     *
     * @param url requested url, either HTTP or HTTPS
     * @param requestHeaders map containing the request headers for the requested url
     */
    public static TornetroResponseStream fetchUrlByPost(@NonNull String url,
                                                             @NonNull Map<String,
                                                                     String> requestHeaders,
                                                             @NonNull CacheMode cacheMode){
        try{
            if( !isActive() )
                return null;

            return TornetroApi.main.fetchUrlByPost(url, requestHeaders, cacheMode);
        } catch (Throwable t) {
            Logger.reportTopLevelUncaughtException(t, "Top level catch in fetchUrlByPost() for URL " + url);

            return null;
        }
    }

    /**
     * Report that the feed was viewed.
     */
    public static void reportFeedView(){
        try {
            if (!DisableableGate.isEnabled())
                return;

            Logger.d("HostInteraction: reportFeedView");
            TornetroApi.main.fetchLatest();
        } catch (Throwable t) {
            Logger.reportTopLevelUncaughtException(t, "reportFeedView");
        }
    }

    /**
     * Given a URL, saves it to the cache.
     *
     * @param url requested url, either HTTP or HTTPS
     * @param inputStream content of the url
     * @param responseHeaders map containing the relevant response headers for the given
     *                        url.
     *
     */
    public static boolean updateCache(String url, InputStream inputStream, Map<String, String> responseHeaders){
        // False means "not stored", whether because the SDK is inactive or the call failed.
        try{
            if( !isActive() )
                return false;

            return TornetroApi.main.handleStream(url, inputStream, responseHeaders);
        } catch (Throwable t) {
            Logger.reportTopLevelUncaughtException(t, "Top level catch in updateCache() for URL " + url);

            return false; // storing has FAILED! 
        }
    }

    /**
     * Report that a feed begin loading on the host application.
     */
    public static void reportFeedLoad(){
        try {
            if (!isActive())
                return;

            Logger.d("HostInteraction: reportFeedLoad");
            TornetroApi.main.displayFeed();
        } catch (Throwable t) {
            Logger.reportTopLevelUncaughtException(t, "reportFeedLoad");
        }
    }

    public static boolean getInGcmPeriod(){
        try {
            // Short-circuit: main is reached only when isActive() is true.
            return isActive() && TornetroApi.main.isPreloadActive();
        } catch (Throwable t) {
            Logger.reportTopLevelUncaughtException(t, "getInGcmPeriod");
            return false;
        }
    }

    public static long getLastPrefetchEndTime(){
        try {
            // 0 is returned both when the SDK is inactive and on failure.
            if( !isActive() )
                return 0;

            return TornetroApi.main.getSnapshotTime();
        } catch (Throwable t) {
            Logger.reportTopLevelUncaughtException(t, "getLastPrefetchEndTime");
            return 0;
        }
    }

    /**
     * Returns main's preload count, or 0 when inactive or on failure.
     */
    public static int getLastPrefetchExitCode(){
        try {
            if( !isActive() )
                return 0;

            return TornetroApi.main.getPreloadCount();
        } catch (Throwable t) {
            Logger.reportTopLevelUncaughtException(t, "getLastPrefetchExitCode");
            return 0;
        }
    }

    /**
     * Report the status of the permissions of the host application.
     * @param permissions list of all the names of permissions requested by the host application.
     * @param grantedPermissions list of grant status for each permissions.
     */
    public static void updatePermissions(String[] permissions, int[] grantedPermissions){
        try {
            if (!isActive())
                return;

            TornetroApi.main.onRequestPermissionsResult(permissions, grantedPermissions);
        } catch (Throwable t) {
            Logger.reportTopLevelUncaughtException(t, "updatePermissionsByHost");
        }
    }

    /***
     * Registers a callback for new data of the given url.
     ***/
    public static void setNewDataCallback(String url, IUrlCallback resourceCallback) {
        // Goes straight to CallbackRegistry with no isActive() check, so a callback can be
        // registered before init.
        CallbackRegistry.setCallback(url, resourceCallback);
    }

    public static void removeNewDataCallback(String url) {
        CallbackRegistry.clearCallback(url);
    }

    /**
     * If the SDK is inactive or throws, the host's own client is installed so the WebView still
     * works. Failures here are not logged.
     */
    public static void tenserifyWebview(WebView webView, WebViewClient hostClient) {
        boolean fallback;
        if(isActive()) {
            try {
                fallback = false;
                main.tenserifyWebview(webView, hostClient);
            } catch (Throwable t) {
                fallback = true;
            }
        }
        else
            fallback = true;

        if(fallback)
            webView.setWebViewClient(hostClient);
    }

    /**
     * Returns the URL unchanged when the SDK is inactive or fails.
     */
    public static String tenserifyUrl(String url) {
        if( isActive() ) {
            try {
                return main.proxyUrl(url);
            } catch (Throwable t) {
                Logger.reportTopLevelUncaughtException(t, "tenserifyUrl");
                return url;
            }
        }
        else
            return url;
    }

    public static ViewerTabKeeper getWebViewTabKeeper() {
        return main == null ? null : main.getTabKeeper(); // none before init
    }
}
