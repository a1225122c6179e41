/*
 * Extends SdkCore with the injected cache, fetch, proxy, prefetch and viewer collaborators and
 * exposes the calls that host code makes. startComponents starts the proxy, sensors and preloader
 * after the base components. initServices loads the catalog, gives the proxy port to the HLS and
 * auth cache modifiers and registers them, then brings up prefetching, push registration, tabs and
 * device reports before the base services. Background fetches run on one named thread and fall
 * back to UrlFetcher when anything throws, while the synchronous fetches return null on bad URLs
 * or I/O errors.
 */
package net.tornetro.sdk.api;

import android.support.annotation.Nullable;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.tornetro.sdk.cache.CacheManager;
import net.tornetro.sdk.cache.CatalogItemUrlModifier;
import net.tornetro.sdk.cache.HlsEntryModifier;
import net.tornetro.sdk.cache.JpegEntryModifier;
import net.tornetro.sdk.cache.OoyalaAuthEntryModifier;
import net.tornetro.sdk.config.DeviceReportCollector;
import net.tornetro.sdk.config.PolicyManager;
import net.tornetro.sdk.config.SdkInfo;
import net.tornetro.sdk.config.SensorSampler;
import net.tornetro.sdk.fetch.CacheMode;
import net.tornetro.sdk.fetch.CallbackRegistry;
import net.tornetro.sdk.fetch.Fetcher;
import net.tornetro.sdk.fetch.ResourceFetcher;
import net.tornetro.sdk.gcm.GcmRegistrar;
import net.tornetro.sdk.preload.Preloader;
import net.tornetro.sdk.prefetching.PrefetchCatalog;
import net.tornetro.sdk.prefetching.Prefetcher;
import net.tornetro.sdk.proxy.ProxyController;
import net.tornetro.sdk.utils.InvalidUrlException;
import net.tornetro.sdk.utils.Logger;
import net.tornetro.sdk.utils.PermissionsTester;
import net.tornetro.sdk.utils.hls.VideoUrlUtils;
import net.tornetro.sdk.viewer.FeedData;
import net.tornetro.sdk.viewer.ViewerTabKeeper;
import net.tornetro.sdk.viewer.WebViewConverter;

/**
 * Singleton scope keeps one instance per component, so jpegEnabled, webSettingsSetter and the
 * injected collaborators are shared by every caller.
 */
@Singleton
public class ReporterMain extends SdkCore {

    @Inject
    CacheManager cache;

    @Inject
    CatalogItemUrlModifier catalogItemUrlModifier;

    @Inject
    ResourceFetcher fetcher;

    @Inject
    Prefetcher prefetcher;

    @Inject
    ProxyController proxyServer;

    @Inject
    WebViewConverter webViewConverter;

    @Inject
    GcmRegistrar gcmManager;

    @Inject
    ViewerTabKeeper tabKeeper;

    @Inject
    HlsEntryModifier hlsEntryModifier;

    @Inject
    JpegEntryModifier jpegEntryModifier;

    @Inject
    OoyalaAuthEntryModifier ooyalaAuthEntryModifier;

    @Inject
    PolicyManager policy2;

    @Inject
    SensorSampler sensingUtility;

    @Inject
    PrefetchCatalog catalog;

    @Inject
    DeviceReportCollector deviceStatusReports;

    @Inject
    Fetcher fetchNewDataCallbacks;

    @Inject
    SdkInfo sdkInfo2;

    @Inject
    PermissionsTester permissionsTester;

    @Inject
    Preloader preloaderInstructions;

    /**
     * Read only through isJpegEnabled, which initServices consults once; it must be set before
     * initServices runs for the cache to receive the JPEG modifier.
     */
    private boolean jpegEnabled = false;

    @Inject
    public ReporterMain() {
    }

    @Override
    public int getPoolSize() {
        return 5;
    }

    @Override
    public void startComponents() {
        super.startComponents();
        proxyServer.init();
        sensingUtility.initSensors();
        preloaderInstructions.register();
    }

    public boolean isJpegEnabled() {
        // True when enabled through the setter or when SDK logging is on; for example jpegEnabled
        // false with sdkInfo2.loggingEnabled true still yields true.
        return jpegEnabled || sdkInfo2.loggingEnabled;
    }

    /**
     * Enables the JPEG entry modifier when services are initialized.
     */
    public void setJpegEnabled(boolean activateJpegEnableModifier) {
        this.jpegEnabled = activateJpegEnableModifier;
    }

    @Override
    protected void initServices() {
        catalog.load();
        cache.registerListener();
        // The port is read from the proxy at this moment; proxyServer.init is called in
        // startComponents.
        this.hlsEntryModifier.setProxyPort(proxyServer.getPort());
        this.ooyalaAuthEntryModifier.setProxyPort(proxyServer.getPort());

        // Modifiers are added in a fixed order: HLS, then the auth modifier, then JPEG only when
        // isJpegEnabled is true.
        cache.addModifiers(hlsEntryModifier);
        cache.addModifiers(ooyalaAuthEntryModifier);

        if (isJpegEnabled()) {
            cache.addModifiers(jpegEntryModifier);
        }

        catalogItemUrlModifier.register();

        prefetcher.initialize();
        gcmManager.register();
        // webSettingsSetter is null here unless setWebSettingsSetter was called before
        // initServices.
        tabKeeper.init(webSettingsSetter);

        deviceStatusReports.init();

        // Base services are initialized last, after every collaborator of this class is
        // registered.
        super.initServices();
    }

    /**
     * Shared thread name: fetchRequestByHost and hitAndUpdate both post to this same named thread.
     */
    final String hostThreadName = "requests_by_host_thread";

    /**
     * Add request to background thread
     */
    public void fetchRequestByHost(final String url, final CacheMode cacheMode) {
        threads.runOnNamedThread(hostThreadName, new Runnable() {
            @Override
            public void run() {
                try {
                    ensureInitialized();
                    fetcher.fetchFeedAndUpdateCache(url, cacheMode);
                } catch (Throwable t) {
                    // Any Throwable, including one from ensureInitialized, is logged and the URL
                    // is handed to UrlFetcher, which downloads it directly and delivers the parsed
                    // result to the callback registered for that URL.
                    Logger.reportTopLevelUncaughtException(t, "Top level catch in fetchRequestByHost for URL " + url + ", mode " + cacheMode);
                    UrlFetcher.fetchAndDispatch(url);
                }
            }
        });
    }

    /**
     * Add request to background thread
     */
    public void hitAndUpdate(final String url) {
        threads.runOnNamedThread(hostThreadName, new Runnable() {
            @Override
            public void run() {
                try {
                    ensureInitialized();
                    fetcher.hitAndUpdateCache(url);
                } catch (Throwable t) {
                    // Same fallback as fetchRequestByHost: log, then a direct fetch through
                    // UrlFetcher.
                    Logger.reportTopLevelUncaughtException(t, "Top level catch in hitAndUpdate for URL " + url);
                    UrlFetcher.fetchAndDispatch(url);
                }
            }
        });
    }

    /**
     * Returns null for an invalid URL without logging and for an IOException after a warning; any
     * other exception reaches the caller.
     */
    @Nullable
    public TornetroResponseStream fetchUrl(String fetchUrl, Map<String, String> additionalHeaders, CacheMode cacheMode) {
        try {
            ensureInitialized();
            return fetcher.fetchResponseStream(fetchUrl, additionalHeaders, cacheMode);
        } catch (InvalidUrlException e) {
            return null;
        } catch (IOException e) {
            Logger.w(Logger.LOG_FETCH, e, "IOException in fetchUrl");
            return null;
        }
    }

    /**
     * Same null rules as fetchUrl, but the stream is requested with a POST through
     * fetchResponseStreamByPost.
     */
    @Nullable
    public TornetroResponseStream fetchUrlByPost(String url, Map<String, String> headers, CacheMode cacheMode) {
        try {
            ensureInitialized();
            return fetcher.fetchResponseStreamByPost(url, headers, cacheMode);
        } catch (InvalidUrlException e) {
            return null;
        } catch (IOException e) {
            Logger.w(Logger.LOG_FETCH, e, "IOException in fetchUrlByPost");
            return null;
        }
    }

    /**
     * Notifies the new data callbacks for the url; the stream itself is never consumed.
     *
     * @return always false
     */
    public boolean handleStream(String url, InputStream dataForUrl, Map<String, String> responseHeaders) {

        // Looks up the FetchState for url in CallbackRegistry and passes both to invalidateEntry;
        // responseHeaders is not read either.
        fetchNewDataCallbacks.invalidateEntry(url, CallbackRegistry.getEntry(url));

        return false;
    }


    public void tenserifyWebview(WebView v, WebViewClient w) {
        webViewConverter.tenserifyWebview(v, w, null);
    }

    public String proxyUrl(String url) {
        String proxiedUrl;
        if (cache.isConsumable(url)) {
            if (VideoUrlUtils.isVideoUrl(url)) {
                // http://127.0.0.1:port/url
                proxiedUrl = String.format("http://127.0.0.1:%d/%s", proxyServer.getPort(), url);
            } else {
                proxiedUrl = url;
            }
        } else {
            proxiedUrl = url;
        }
        return proxiedUrl;
    }

    public ViewerTabKeeper getTabKeeper() {
        return tabKeeper;
    }

    /**
     * Static slot, null until setComponent is called; getComponent returns whatever was last set.
     */
    private static SdkFullComponent component = null;

    public static void setComponent(SdkFullComponent component) {
        ReporterMain.component = component;
    }

    public static SdkFullComponent getComponent() {
        return component;
    }

    @Override
    public void fetch(String url) {
        // The result of cache.invalidate for the URL is passed to SdkCore.fetch as its second
        // argument.
        super.fetch(url, cache.invalidate(url));
    }

    @Override
    public void fetchAtPosition(String url, int position) {
        super.fetchAtPosition(url, position, cache.invalidate(url));
        // With preloading active, the article after the clicked one becomes the most likely next
        // read; for position 3 it is whatever feed.getNextPosition(3) returns.
        if (this.tabKeeper.preloadFeatureIsActive) {
            FeedData feed = FeedData.getFeed();
            feed.setMostLikelyArticlePosition(feed.getNextPosition(position));
        }
    }

    @Override
    public void fetchLatest() {
        String feedUrl = catalog.getFeedUrl();
        // A null feed URL passes false without calling cache.invalidate; otherwise the invalidate
        // result is passed.
        super.fetchFeed(feedUrl != null && cache.invalidate(feedUrl));
        // Catalog refresh and preload run whether or not a feed URL exists.
        prefetcher.checkCatalogRefresh();

        tabKeeper.preloadMostLikelyArticle();
    }

    public void displayFeed() {
        ensureInitialized();
        final FeedData feed = FeedData.getFeed();
        if (this.tabKeeper.preloadFeatureIsActive){
            // Showing the feed resets the most likely article to position 0 when preloading is
            // active.
            feed.setMostLikelyArticlePosition(0);
        }
        Logger.i(Logger.LOG_USER_ACTIVITY, "Display Feed:" + feed.snapshotTime);
    }

    private ViewerTabKeeper.IWebSettingsSetter webSettingsSetter;

    public void setWebSettingsSetter(ViewerTabKeeper.IWebSettingsSetter webViewSettingsModifier) {
        webSettingsSetter = webViewSettingsModifier;
    }

    public boolean isPreloadActive() {
        ensureInitialized();
        // Preloading counts as active exactly while the policy is in its push period.
        return (policy2.isInPushPeriod());
    }

    public int getPreloadCount() {
        return prefetcher.getLastExitCode();
    }

    public long getSnapshotTime() {
        return prefetcher.getLastEndTime();
    }

    public void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
        permissionsTester.onPermissionsResult(permissions, grantResults);
    }

}
