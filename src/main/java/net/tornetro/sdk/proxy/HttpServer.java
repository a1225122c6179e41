package net.tornetro.sdk.proxy;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

/**
 * The local HTTP server the proxy runs on: NanoHTTPD listening on 127.0.0.1, with the calls ProxyServer makes.
 */
public abstract class HttpServer extends NanoHTTPD {

    public HttpServer(int port) {
        super("127.0.0.1", port);
    }

    protected void listen() throws IOException {
        super.start();
    }

    protected static void removeHeader(Map<String, String> headers, String name) {
        headers.remove(name.toLowerCase());
    }

    protected static Response newResponse(Response.IStatus status, String mimeType, String text) {
        return newFixedLengthResponse(status, mimeType, text);
    }

    /** A response with the stream as body (chunked when its length is unknown) and the headers given. */
    protected static Response newResponse(Response.IStatus status, String mimeType, InputStream body, long length,
                                          Map<String, String> headers) {
        Response response = length < 0 ? newChunkedResponse(status, mimeType, body)
                : newFixedLengthResponse(status, mimeType, body, length);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            if (!"transfer-encoding".equalsIgnoreCase(header.getKey())) {
                response.addHeader(header.getKey(), header.getValue());
            }
        }
        return response;
    }
}
