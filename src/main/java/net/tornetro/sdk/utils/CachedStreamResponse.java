/*
 * Pairs a response body stream with its HttpResponse and a flag saying whether the body came from
 * cache. The headers map stays null until provideHeaders fills it.
 */
package net.tornetro.sdk.utils;

import java.io.InputStream;
import java.util.Map;

public class CachedStreamResponse extends ResponseWrapper {
    public final boolean fromCache;
    public final InputStream stream;
    public Map<String, String> headers;

    public CachedStreamResponse(InputStream stream, HttpResponse httpResponse, boolean isFromCache) {
        super(httpResponse);
        this.stream = stream;
        fromCache = isFromCache;
    }


    public void provideHeaders(boolean callerShouldNotStoreItem) {
        headers = HttpResponse.provideHeadersForHost(response.getHeaders(), callerShouldNotStoreItem);
    }
}
