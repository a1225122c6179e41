/*
 * Wraps an HTTP response body stream together with its status code, headers and parsed date
 * fields, and computes a ttl once, at construction, from those fields. Callers either read the
 * whole body with getDataAndCloseStream, which closes the stream in a finally block, or call
 * close. Both methods log failures instead of throwing them.
 */
package net.tornetro.sdk.api;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import net.tornetro.sdk.utils.HttpHeaders;
import net.tornetro.sdk.utils.HttpUtil;
import net.tornetro.sdk.utils.Logger;

import org.apache.commons.io.IOUtils;

public class TornetroResponseStream implements Closeable {
    /**
     * One minute in milliseconds, used as the lifetime when caching is forced.
     */
    private static final long EXPIRATION_OFFSET = 60 * 1000;
	
	public final InputStream stream;
	public final int responseCode;
	public final Map<String, String> httpResponseHeaders;
	public final long serverDate;
	public final long lastModified;
	public final long expires;
	public final String etag;
	public final long ttl;
	
	public TornetroResponseStream(InputStream stream,
                                      int responseCode, Map<String, String> httpResponseHeaders,
                                      long serverDate, long lastModified, long expires, String etag,
                                 boolean forceCache) {
		
		this.stream = stream;
		this.responseCode = responseCode;
		this.httpResponseHeaders = httpResponseHeaders;
		this.serverDate = serverDate;
		this.lastModified = lastModified;
		this.expires = expires;
		this.etag = etag;
        // ttl is computed last because calculateTtl reads httpResponseHeaders, serverDate and
        // expires, which are all assigned above.
        this.ttl = calculateTtl(forceCache);
	}

    public byte[] getDataAndCloseStream() {
        try {
        	try {
	            return IOUtils.toByteArray(stream);
	        } catch (IOException e) {
	            Logger.w(Logger.LOG_FETCH, e, "Failed to read cache stream");
	            // A read failure yields null rather than a partial array, and the stream is still
	            // closed by the finally block.
	            return null;
	        } finally {
	        	IOUtils.closeQuietly(stream);
	        }
        } catch (Throwable t) {
            Logger.reportTopLevelUncaughtException(t, "Top level catch in getDataAndCloseStream()");
            return null;
        }
    }

    /**
     * The forced and Expires branches return an absolute time in milliseconds; the cache-control
     * branch returns whatever HttpHeaders.parseCacheControl yields; -1 means no lifetime could be
     * derived.
     */
    private long calculateTtl(boolean forceCache) {
        long nowTime = System.currentTimeMillis();
        if (forceCache) {
            return nowTime + EXPIRATION_OFFSET;
        }
        // A Cache-Control header takes precedence over the Expires and Date fields.
        String cacheControl = HttpUtil.getHeader(httpResponseHeaders, "cache-control");

        if (cacheControl != null)
            return HttpHeaders.parseCacheControl(cacheControl);

        // Only the difference between expires and serverDate is used, measured from the local
        // clock. For example, serverDate 1,000,000 and expires 1,300,000 give now plus 300,000 ms;
        // an expires earlier than serverDate falls through to -1.
        if (serverDate > 0 && expires >= serverDate)
            return nowTime + (expires - serverDate);

        return -1L;
    }
    
    @Override
    public void close() {
        try {
        	IOUtils.closeQuietly(stream);
        } catch (Throwable t) {
            Logger.reportTopLevelUncaughtException(t, "Top level catch in TornetroResponseStream close()");
        }
    }

}
