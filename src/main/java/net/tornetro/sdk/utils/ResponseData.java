/*
 * Holder with final fields for a fully read response body, its HttpResponse, the measured latency
 * in milliseconds and the content length. The status code and headers are read through from the
 * HttpResponse.
 */
package net.tornetro.sdk.utils;

import java.util.List;
import java.util.Map;

public class ResponseData {
    public final byte[] content;
    public final long latencyMillis;
    public final long contentLength;
    public final HttpResponse httpResponse;

    public ResponseData(byte[] content, HttpResponse httpResponse, long measuredLatencyInMillis, long contentLength) {
        this.content = content;
        this.httpResponse = httpResponse;
        this.latencyMillis = measuredLatencyInMillis;
        this.contentLength = contentLength;
    }

    public int getResponseCode() {
        return httpResponse.getResponseCode();
    }

    public HttpResponse getResponse() {
        return httpResponse;
    }

    public Map<String, List<String>> getHeaders() {
        return httpResponse.getHeaders();
    }

}
