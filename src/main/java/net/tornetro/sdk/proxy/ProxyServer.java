/*
 * Answers each request that reaches the local proxy. It rebuilds the target URL from the request
 * path and query, drops headers that describe the hop to the local server, and asks
 * ResourceFetcher for the cached or stored response. Unexpected fetch errors fall back to a direct
 * network fetch. The numeric response code is turned into a Response status through a table built
 * once in the constructor. The body is streamed back with the fetched headers, and the shared
 * ProxyController.activeRequests counter is incremented.
 */
package net.tornetro.sdk.proxy;

import android.support.v4.util.ArrayMap;

import java.io.IOException;
import java.util.Map;

import net.tornetro.sdk.fetch.ResourceFetcher;
import net.tornetro.sdk.utils.ByteCountListener;
import net.tornetro.sdk.utils.CachedStreamResponse;
import net.tornetro.sdk.utils.HttpHeaders;
import net.tornetro.sdk.utils.InvalidUrlException;
import net.tornetro.sdk.utils.Logger;

public class ProxyServer extends HttpServer {

    /**
     * Maps a numeric HTTP code to its Response.Status and is sized to the enum's count; codes not
     * in the enum get an ad hoc status in serve().
     */
    private final Map<Integer, Response.Status> statusByCode = new ArrayMap<>(Response.Status.values().length);

    private final ResourceFetcher cacheNetworkCombiner;

    public ProxyServer(int port, ResourceFetcher cacheNetworkCombiner) {
        super(port);
        for (Response.Status status : Response.Status.values()) {
            statusByCode.put(status.getRequestStatus(), status);
        }
        this.cacheNetworkCombiner = cacheNetworkCombiner;
    }

    public void start() throws IOException {
        listen();
    }

    @Override
    public Response serve(IHTTPSession session) {
        try {
            Logger.d("ProxyThread: start serving request");

            String uriString = session.getUri();

            if (uriString.startsWith("/")) {
                uriString = uriString.substring(1);
            } else if (uriString.startsWith("http://127.0.0.1")) {
                final int ipIndex = uriString.indexOf("127.0.0.1") + "127.0.0.1".length();
                final int startAfterIpIndex = ipIndex + uriString.substring(ipIndex).indexOf('/') + 1;
                uriString = uriString.substring(startAfterIpIndex);
            }

            final String queryString = session.getQueryParameterString();
            if (queryString != null) {
                uriString = uriString.concat('?' + queryString);
            }

            Method method = session.getMethod();
            Logger.d("ProxyThread: handling method", method, "for url", uriString);
            // Non-GET requests are only logged; they are still fetched as if they were GETs.
            if (method != Method.GET) {
                Logger.w(Logger.LOG_PROXY, "NON-GET METHOD!", uriString, "method:", method);
            }
            final Map<String, String> headers = session.getHeaders();
            removeHeader(headers, "host");
            removeHeader(headers, "http-client-ip");
            removeHeader(headers, "remote-addr");

            CachedStreamResponse response;

            // If fetchFromNetwork in the fallback throws, the outer handler answers BAD_REQUEST
            // without incrementing activeRequests.
            try {
                response = cacheNetworkCombiner.fetchAndStore(uriString, headers, (ByteCountListener) null);
            } catch (InvalidUrlException e) {
                Logger.d("ProxyThread: network error while fetching ", uriString);
                // An invalid URL still counts toward activeRequests, like a served response.
                ProxyController.activeRequests.getAndIncrement();
                return newResponse(Response.Status.BAD_REQUEST, "text/plain", "got " + e.toString());
            } catch (Throwable t) {
                // any other failure falls back to fetching from the network
                response = cacheNetworkCombiner.fetchFromNetwork(uriString, headers);
                response.provideHeaders(false);
            }

            final int responseCode = response.getResponseCode();
            Logger.d("Proxy: returned response code", responseCode);
            // A code missing from the enum, for example 299, gets a status whose description names
            // that code.
            Response.IStatus status = statusByCode.get(responseCode);
            if (status == null) {
                status = new Response.IStatus() {
                    @Override
                    public String getDescription() {
                        return "Status code without a listed description " + responseCode;
                    }

                    @Override
                    public int getRequestStatus() {
                        return responseCode;
                    }
                };
            }
            long contentLength = response.getFileSize();
            final Map<String, String> httpResponseHeaders = response.headers;
            // The content-type key is converted to canonical header case before lookup, so a
            // missing header yields a null content type.
            final String contentType = httpResponseHeaders.get(HttpHeaders.toCanonicalHeaderCase("content-type"));

            // The body is streamed rather than buffered, with the fetched file size as its length
            // and all fetched headers passed through.
            Response newResponse = newResponse(status, contentType, response.stream, contentLength, httpResponseHeaders);
            ProxyController.activeRequests.getAndIncrement();
            return newResponse;
        } catch (Exception e) {
            Logger.w(Logger.LOG_PROXY, e, "proxyServer >> Exception during serve():");
            return newResponse(Response.Status.BAD_REQUEST, "text/plain", "got " + e.toString());
        }
    }
}
