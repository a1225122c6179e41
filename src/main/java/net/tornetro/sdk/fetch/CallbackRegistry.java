/*
 * Keeps one FetchState per URL in a process-wide static map, holding the host's IUrlCallback and
 * the last network-serve time, and owns a main-looper Handler on which callbacks run. Fetcher
 * records serve times and looks up callbacks through it, and reportError routes parse failures
 * back to the callback. ensureHandler must run before reportError, since handler is null until
 * then.
 */
package net.tornetro.sdk.fetch;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.ArrayMap;

import java.util.Map;

public class CallbackRegistry
{
    /**
     * ArrayMap is not thread-safe, so each access below happens inside synchronized
     * (entriesByUrl).
     */
    private static final Map<String, FetchState> entriesByUrl = new ArrayMap<>();
    public static Handler handler;
    private static final Object lock = new Object();
    
    public static void ensureHandler()
    {
        synchronized (lock)
        {
            if (handler == null) {
                handler = new Handler(Looper.getMainLooper());
            }
        }
    }

    /**
     * Callers must already hold the entriesByUrl lock; a missing URL gets a fresh FetchState
     * stored in the map.
     */
    private static FetchState getOrCreateEntry(String url)
    {
        FetchState entry = entriesByUrl.get(url);
        if (entry == null)
        {
            entry = new FetchState();
            entriesByUrl.put(url, entry);
        }
        return entry;
    }
    
    public static void setCallback(String url, IUrlCallback callback)
    {
        synchronized (entriesByUrl)
        {
            FetchState entry = getOrCreateEntry(url);
            entry.urlCallback = callback;
        }
    }
    
    public static void clearCallback(String url)
    {
        synchronized (entriesByUrl)
        {
            FetchState entry = entriesByUrl.get(url);
            if (entry != null) {
                entry.urlCallback = null;
            }
        }
    }
    
    public static void recordServeTime(String url, long timestamp)
    {
        synchronized (entriesByUrl)
        {
            FetchState entry = getOrCreateEntry(url);
            entry.setLastServeFromNetworkTime(timestamp);
            entriesByUrl.put(url, entry);
        }
    }
    
    public static FetchState getEntry(String url)
    {
        synchronized (entriesByUrl) {
            return entriesByUrl.get(url);
        }
    }
    
    public static IUrlCallback getCallback(FetchState entry)
    {
        return entry == null ? null : entry.urlCallback;
    }
    
    public static void reportError(final String url, final Throwable t)
    {
        // The entry is looked up when the Runnable runs on the main thread, so a callback cleared
        // in between gets nothing; exceptions thrown by error() are dropped.
        handler.post(new Runnable() {
        public void run()
        {
            FetchState entry = getEntry(url);
            IUrlCallback callback = getCallback(entry);
            if (callback == null) {
                return;
            }
            try {
            	callback.error(t);
            } catch (Throwable ignored) {

            }
        }
        });
    }
}
