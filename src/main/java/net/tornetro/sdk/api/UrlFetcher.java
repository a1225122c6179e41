/*
 * Fetches a URL outside the main cache path and delivers the result to the callback registered for
 * it in CallbackRegistry. fetchAndDispatch queues work on a lazily built thread pool. The worker
 * downloads the body with a GET, asks the callback to parse the bytes on that worker thread, and
 * posts the parsed object to CallbackRegistry.handler for delivery. Download and parse failures go
 * to CallbackRegistry.reportError, while exceptions thrown by the callback during delivery are
 * swallowed.
 */
package net.tornetro.sdk.api;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import net.tornetro.sdk.fetch.CallbackRegistry;
import net.tornetro.sdk.fetch.DownloadedData;
import net.tornetro.sdk.fetch.FetchState;
import net.tornetro.sdk.fetch.IUrlCallback;
import net.tornetro.sdk.utils.HttpHeaders;
import net.tornetro.sdk.utils.HttpUtil;
import net.tornetro.utils.MessageLogger;
import net.tornetro.utils.NamedThreadPool;

import org.apache.commons.io.IOUtils;

public class UrlFetcher {
    /**
     * Created on first use under lock, and never shut down or replaced in this class.
     */
    private static ExecutorService executor = null;
    private static final Object lock = new Object();

    /**
     * Pool logger that discards every message and returns null.
     */
    private static final MessageLogger logger = new MessageLogger() {
        @Override
        public String logMessage(long filter, Object... messageParts) {
            return null;
        }

        @Override
        public String logWarning(long filter, Object... messageParts) {
            return null;
        }

        @Override
        public String logException(long filter, Throwable t, Object... messageParts) {
            return null;
        }
    };

    private static void executeOnPool(Runnable r) {
        synchronized (lock) {
            // The registry handler is set up together with the pool, before the first task can
            // post to it.
            if (executor == null) {
                executor = new NamedThreadPool(4, 5, logger, "dedicated pool");
                CallbackRegistry.ensureHandler();
            }
        }
        // Submitted outside the lock; executor is non-null by this point.
        executor.submit(r);

    }

    private static void postCallback(final String url, final Object parsedData) {

        CallbackRegistry.handler.post(new Runnable() {
            @Override
            public void run() {
                // The callback is looked up again at delivery time, so one removed after parsing
                // receives nothing.
                FetchState entry = CallbackRegistry.getEntry(url);
                IUrlCallback callback = CallbackRegistry.getCallback(entry);
                if (callback == null) return;

                try {
                    callback.callback(parsedData);
                } catch (Throwable t) {
                    // Swallow errors from client code
                }
            }
        });
    }

    private static void parseAndDispatch(final String url, final byte[] dataForUrl, final Map<String, String> httpResponseHeaders) {
        // On network thread

        // Retrieve installed callback
        final FetchState entry = CallbackRegistry.getEntry(url);
        final IUrlCallback callback = CallbackRegistry.getCallback(entry);
        // No registered callback means the download is dropped without any error report.
        if (callback == null) return;

        final Object parsedData;
        try {
            parsedData = callback.parseBytes(dataForUrl, httpResponseHeaders);
            // A null parse result is reported as an IllegalStateException instead of being
            // delivered.
            if (parsedData == null) {
                CallbackRegistry.reportError(url, new IllegalStateException("parseBytes returned null for url " + url));
                return;
            }
        } catch (Exception e) {
            CallbackRegistry.reportError(url, e);
            return;
        }

        postCallback(url, parsedData);
    }

   private static DownloadedData fetchUrl(URL url) throws IOException {
        final HttpURLConnection conn = HttpUtil.openConnection(url, "GET");
        // Connect and read timeouts are 40000 ms each, that is 40 seconds.
        conn.setReadTimeout(40000);
        conn.setConnectTimeout(40000);

        final int responseCode = conn.getResponseCode();
        Map<String, List<String>> responseHeaders = conn.getHeaderFields();
        InputStream networkInputStream = HttpHeaders.getResponseStream(conn, responseCode);

        try {
            // The whole body is read into memory; the finally block closes the stream even when
            // reading throws, and skips closing when no stream was returned.
            byte[] bytes = IOUtils.toByteArray(networkInputStream);
            return new DownloadedData(bytes, responseHeaders, false);
        } finally {
            if (networkInputStream != null){
                networkInputStream.close();
            }
        }
    }

    public static void fetchAndDispatch(final String url) {
        executeOnPool(new Runnable() {
            @Override
            public void run() {
                try {
                    DownloadedData fetchResults;
                    try {
                        // Any failure here, including a malformed URL from new URL, goes to
                        // reportError and stops the task.
                        fetchResults = fetchUrl(new URL(url));
                    } catch (Throwable t) {
                        CallbackRegistry.reportError(url, t);
                        return;
                    }
                    parseAndDispatch(url, fetchResults.bytes, fetchResults.headers);
                } catch (Throwable t) {
                    // Top of the pool thread's stack, nothing may escape from here
                    return;
                }
            }
        });
    }
}
