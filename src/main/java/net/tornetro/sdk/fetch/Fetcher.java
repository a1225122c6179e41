/*
 * Takes bytes fetched for a URL, parses them with the URL's IUrlCallback on a named fetch thread,
 * then on the CallbackRegistry main-thread handler decides whether the result is delivered and
 * whether the cache must be expired. Each new result is compared with the last one delivered, kept
 * in the entry's callbackTag, and network-serve times are persisted through LastServeTimeTable.
 * Saved times are loaded into CallbackRegistry once, before the first fetch or caching check, and
 * isAllowedToCache uses them to gate prefetched items.
 */
package net.tornetro.sdk.fetch;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.tornetro.sdk.cache.CacheManager;
import net.tornetro.sdk.config.DisableableGate;
import net.tornetro.sdk.prefetching.CatalogItem;
import net.tornetro.sdk.utils.Logger;
import net.tornetro.sdk.utils.SystemClock;
import net.tornetro.sdk.utils.TimeClamp;
import net.tornetro.sdk.utils.threads.ThreadManager;

@Singleton
public class Fetcher
{
    private final ThreadManager threads;
    private final CacheManager cache;
    private final SystemClock clock;
    private final LastServeTimeTable lastServeTimeTable;
    private boolean serveTimesLoaded = false;
    private final Object lock = new Object();

    @Inject
    public Fetcher(ThreadManager threads, CacheManager cache, SystemClock clock, LastServeTimeTable fetchLastServeFromNetworkTimesTable)
    {
        this.threads = threads;
        this.cache = cache;
        this.clock = clock;
        this.lastServeTimeTable = fetchLastServeFromNetworkTimesTable;
        // Creates the shared handler before any delivery or error report posts to it.
        CallbackRegistry.ensureHandler();
    }
    
    public void loadServeTimes()
    {
        synchronized (this.lock)
        {
            // The flag under lock makes the database read happen once per Fetcher, on whichever
            // thread calls first.
            if (!this.serveTimesLoaded)
            {
                this.lastServeTimeTable.readAll(new LastServeTimeTable.ServeTimeListener()
                {
                    public void onServeTime(String url, long timestamp)
                    {
                        Logger.d("fetch: Loaded serve time for url", url, timestamp);
                        CallbackRegistry.recordServeTime(url, timestamp);
                    }
                });
                this.serveTimesLoaded = true;
            }
        }
    }
    
    public void runOnFetchThread(Runnable runnable)
    {
        String fetch_thread = "fetches_by_host_thread";
        threads.runOnNamedThread(fetch_thread, runnable);
    }

    public boolean hasCallback(String url)
    {
        FetchState entry = CallbackRegistry.getEntry(url);
        IUrlCallback callback = CallbackRegistry.getCallback(entry);
        boolean hasCallback = callback != null;
        return hasCallback;
    }
    
    protected void updateServeTime(FetchState entry, String url, long timeMillis)
    {
        entry.setLastServeFromNetworkTime(timeMillis);
        this.lastServeTimeTable.writeTimeForUrl(url, timeMillis);
    }
    
    public void invalidateEntry(final String url, final FetchState entry)
    {
        // Runs on the executor rather than the handler thread that calls it: the cache entry is
        // marked expired and, when an entry exists, its serve time is set to now in memory and in
        // the table.
        threads.runOnExecutor(new Runnable()
        {
            public void run()
            {
                cache.markExpired(url);
                if (entry != null) {
                    updateServeTime(entry, url, clock.currentTimeMillis());
                }
            }
        });
    }

    private void deliverParsedData(final String url, final Object parsedData, final boolean isFromCache, final boolean hostInitiated)
    {
        // Cached data the host asked for is delivered without comparing it with the previous
        // result.
        final boolean changeCheckIsIrrelevant = (isFromCache) && (hostInitiated);
        CallbackRegistry.handler.post(new Runnable()
        {
            public void run()
            {
                // Looked up again when the Runnable runs, so a callback cleared after posting
                // receives nothing.
                FetchState entry = CallbackRegistry.getEntry(url);
                IUrlCallback callback = CallbackRegistry.getCallback(entry);
                if (callback == null) {
                    return;
                }
                // A null result only arises when no bytes were given, and it is passed through as
                // callback(null).
                if (parsedData == null)
                {
                	callback.callback(null);
                    return;
                }
                boolean significantChange;
                if (changeCheckIsIrrelevant)
                {
                    significantChange = false;
                }
                else
                {
                    try
                    {
                        // A comparison that throws counts as no change and is reported through
                        // callback.error.
                        significantChange = Fetcher.this.hasSignificantChange(callback, entry.callbackTag, parsedData);
                    }
                    catch (Exception exception)
                    {
                        significantChange = false;
                        try
                        {
                        	callback.error(exception);
                        }
                        catch (Exception rabbitHoleException)
                        {
                            Logger.e(rabbitHoleException, "callErrorSafe error during error callback for exception: " + exception.getMessage());
                        }
                    }
                }
                try
                {
                    // Only network data that changed expires the cache; cached data never does.
                    boolean mustInvalidateCache = !isFromCache && significantChange;
                    if (mustInvalidateCache)
                    {
                        Logger.i(Logger.LOG_CACHE | Logger.LOG_FETCH | Logger.LOG_USER_ACTIVITY, "Significant change, invalidate cache for ", url);
                        Fetcher.this.invalidateEntry(url, entry);
                    }
                    else
                    {
                        Logger.i(Logger.LOG_CACHE | Logger.LOG_FETCH | Logger.LOG_USER_ACTIVITY, "Insignificant change, cache stays valid for ", url);
                    }
                }
                catch (Throwable t)
                {
                    // Any failure here disables DisableableGate with the reason, but delivery
                    // below still goes ahead.
                    String reason = "Error in mustInvalidateCache block; Activator disabled, and will finish invoking the host callback if needed";
                    DisableableGate.disable(reason + " EXCEPTION: " + t.getMessage());
                    Logger.e(t, reason);
                }
                // Example: network data that is not host initiated is dropped when unchanged, and
                // when changed is delivered and expires the cache. callbackTag is updated only on
                // delivery, so later comparisons use the last delivered result.
                if (hostInitiated || significantChange)
                {
                	callback.callback(parsedData);
                    entry.callbackTag = parsedData;
                }
            }
        });
    }
    
    public void handleFetchedBytes(final String url, final byte[] dataForUrl, final Map<String, String> headers, final boolean isFromCache, final boolean hostInitiated)
    {
        loadServeTimes();
        FetchState entry = CallbackRegistry.getEntry(url);
        // Returns early on the calling thread when no callback is registered, so no parse is
        // queued.
        final IUrlCallback callback = CallbackRegistry.getCallback(entry);
        if (callback == null) {
            return;
        }
        runOnFetchThread(new Runnable()
        {
            public void run()
            {
                Object parsedData = null;
                if (dataForUrl != null) {
                    try
                    {
                        parsedData = callback.parseBytes(dataForUrl, headers);
                        // A parser returning null is reported as an error and nothing is
                        // delivered; a thrown exception is logged and reported the same way.
                        if (parsedData == null)
                        {
                            CallbackRegistry.reportError(url, new IllegalStateException("parseBytes returned null for url" + url));
                            return;
                        }
                    }
                    catch (Exception exception)
                    {
                        Logger.w(Logger.LOG_FETCH, exception);
                        CallbackRegistry.reportError(url, exception);
                        return;
                    }
                }
                Fetcher.this.deliverParsedData(url, parsedData, isFromCache, hostInitiated);
            }
        });
    }
    
    /**
     * Replays each saved download as cached and not host initiated, so a callback sees it only if
     * it differs from the last delivered result.
     */
    public void restoreSavedDownloads(Map<String, DownloadedData> savedDownloadsForCallbacks)
    {
        for (Map.Entry<String, DownloadedData> saved : savedDownloadsForCallbacks.entrySet())
        {
            String downloadedUrl = saved.getKey();
            byte[] dataForUrl = saved.getValue().bytes;
            Map<String, String> httpHeaders = saved.getValue().headers;
            handleFetchedBytes(downloadedUrl, dataForUrl, httpHeaders, true, false);
        }
    }

    /**
     * No previous result always counts as a change; equal results never do; otherwise the callback
     * decides.
     */
    public boolean hasSignificantChange(IUrlCallback callback, Object firstResponse, Object secondResponse)
    {
        if (firstResponse == null) {
            return true;
        }
        if (firstResponse.equals(secondResponse)) {
            return false;
        }
        return callback.isSignificantChange(firstResponse, secondResponse);
    }
    
    /**
     * Disabled items and URLs with no entry are always allowed. Otherwise the crawl time must be
     * at least 40000 ms after the last network serve time, taken through TimeClamp.clampToNow:
     * last serve 1,000,000 and crawl 1,030,000 give 30000, so caching is refused.
     */
    public boolean isAllowedToCache(CatalogItem item, long crawlTimeMappedToDeviceClockInMillis)
    {
        loadServeTimes();
        if (!item.isEnabled()) {
            return true;
        }
        FetchState urlEntry = CallbackRegistry.getEntry(item.url);
        if (urlEntry == null) {
            return true;
        }
        long lastDisplayTimeInDeviceClock = TimeClamp.clampToNow(this.clock, urlEntry.getLastServeFromNetworkTime());
        long prefetchedItemIsNewerByMillis = crawlTimeMappedToDeviceClockInMillis - lastDisplayTimeInDeviceClock;
        Logger.d("fetch: allowedToCacheAtTheMoment?", prefetchedItemIsNewerByMillis >= 40000L, prefetchedItemIsNewerByMillis);
        return prefetchedItemIsNewerByMillis >= 40000L;
    }
}
