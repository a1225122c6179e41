package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for Vellaza's live server (live.vellaza.com) on 127.0.0.1: answers every GET with an empty 200
 * and records the path and query of each request, so the install-referrer lead report can be seen; a test may
 * hold the answers back.
 */
public class VellazaLiveServer {

    private final HttpServer server;
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** While set, each answer waits (5 s at most) until it is counted down. */
    public volatile CountDownLatch answer;

    public VellazaLiveServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            CountDownLatch hold = answer;
            if (hold != null) {
                try {
                    hold.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    /** host:port, the value of the app's com.vellaza.ads.LiveServer setting. */
    public String host() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
