package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Outbrain recommendations server on 127.0.0.1: a GET with a partner key and a page URL is
 * answered with {"documents": [...]} that it holds for that page (none for other pages), a visitor cookie is set,
 * and an unknown partner key is refused with 403. Every request's query is recorded.
 */
public class OutbrainServer {

    private final HttpServer server;
    private final String partnerKey;
    public final Map<String, JSONArray> documents = new ConcurrentHashMap<>();
    public final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();

    public OutbrainServer(String partnerKey) throws IOException {
        this.partnerKey = partnerKey;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/utils/get", this::handle);
        server.start();
        try {
            documents.put("http://news.example/1", new JSONArray()
                    .put(document("Ten walks by the river", "http://walks.example/10", "Walks Daily", false))
                    .put(document("The bridge opens today, and more", "http://city.example/bridge", "City News", false))
                    .put(document("Save on your next trip", "http://travel.example/deal", "Travel Deals", true)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject document(String content, String url, String source, boolean paid) throws JSONException {
        return new JSONObject().put("content", content).put("url", url).put("source_name", source).put("paid", paid)
                .put("thumbnail", new JSONObject().put("url", url + "/thumb.png"));
    }

    /** The server's URL, as the app's OBSDK_ServerUrl setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/utils/get";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery != null ? rawQuery.split("&") : new String[0]) {
            String[] keyAndValue = pair.split("=", 2);
            query.put(keyAndValue[0], keyAndValue.length > 1 ? URLDecoder.decode(keyAndValue[1], StandardCharsets.UTF_8) : "");
        }
        requests.add(query);
        byte[] body;
        if (partnerKey.equals(query.get("key"))) {
            JSONArray held = documents.getOrDefault(query.get("url"), new JSONArray());
            body = ("{\"documents\":" + held + "}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Set-Cookie", "obuid=visitor-1; Path=/");
            exchange.sendResponseHeaders(200, body.length);
        } else {
            body = "{\"error\":\"unknown partner key\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(403, body.length);
        }
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
