package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for Veldebex's ad template host (sdk.vendor.example) on 127.0.0.1: serves at every path an ad page
 * template with the ad URL and targeting placeholders that the SDK fills, and a base href back to this server.
 * The page script tells the SDK it has loaded and answers the SDK's justcPage calls, in a WebView that runs it.
 */
public class VeldeBexTemplateServer {

    private final HttpServer server;

    public VeldeBexTemplateServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] page = ("<html><head><base href=\"" + url("/ads/") + "\"></head><body><script>\n"
                    + "var ad = {url: \"###_AD_URL_###\", targeting: \"###_AD_TARGETING_###\"};\n"
                    + "function getMetadata() { return '<ad><url>' + ad.url + '</url></ad>'; }\n"
                    + "function send(action) { location.href = 'justc://' + action; }\n"
                    + "var justcPage = {initAd: function () { send('AdLoaded'); },\n"
                    + "  startAd: function () { send('AdStarted'); send('AdImpression'); },\n"
                    + "  stopAd: function () { send('AdStopped'); }};\n"
                    + "send('PageLoaded');\n"
                    + "</script></body></html>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(page);
            }
        });
        server.start();
    }

    /** The URL of a path on this server, as the app's tv.veldebex.sdk.AdHtmlUrl setting or selectAd's URL. */
    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }
}
