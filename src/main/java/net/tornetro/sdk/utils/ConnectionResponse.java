/*
 * Bundles an open HttpURLConnection, the stream read from it, and the HttpResponse that the base
 * class uses for status and header queries.
 */
package net.tornetro.sdk.utils;

import java.io.InputStream;
import java.net.HttpURLConnection;

public class ConnectionResponse extends ResponseWrapper {
    public final HttpURLConnection connection;
    public final InputStream stream;


    public ConnectionResponse(InputStream stream, HttpURLConnection conn, HttpResponse httpResponse) {
        super(httpResponse);
        this.stream = stream;
        connection = conn;
    }
}
