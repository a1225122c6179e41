package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Prirerel server on 127.0.0.1: the /api endpoints PrirerelClient posts to, answering from what
 * it is sent. It knows one SDK key (others are refused with 403), holds two woorlds (sets of BSSIDs) that a find
 * matches against the submitted access points, and a campaign, segments and a notification for its key that the
 * track answers carry. It also serves a captive-portal check URL: 204, or while captivePortal is set, a redirect
 * to a portal page whose script sends the browser on to a login page. Every request is recorded as "path body".
 */
public class PrirerelServer {

    private static final Map<String, List<String>> WOORLDS = new LinkedHashMap<>();
    static {
        WOORLDS.put("Cafe", Arrays.asList("aa:aa:aa:aa:aa:01", "aa:aa:aa:aa:aa:02"));
        WOORLDS.put("Library", Arrays.asList("bb:bb:bb:bb:bb:01"));
    }

    private final HttpServer server;
    private final String sdkKey;
    private final Gson gson = new Gson();
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public volatile boolean captivePortal;

    public PrirerelServer(int port, String sdkKey) throws IOException {
        this.sdkKey = sdkKey;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(path + " " + body);

        if (path.equals("/generate_204")) {
            if (captivePortal) {
                exchange.getResponseHeaders().add("Location", url("/portal"));
                exchange.sendResponseHeaders(302, -1);
            } else {
                exchange.sendResponseHeaders(204, -1);
            }
            exchange.close();
            return;
        }
        if (path.equals("/portal")) {
            answer(exchange, 200, "<html><script>window.location = \"" + url("/login") + "\";</script><body>Sign in to the wifi</body></html>");
            return;
        }
        if (path.equals("/login")) {
            answer(exchange, 200, "<html><body>Your room number</body></html>");
            return;
        }

        JsonObject request = JsonParser.parseString(body).getAsJsonObject();
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", true);
        answer.put("res_code", 301);
        switch (path) {
            case "/api/device_login":
                for (JsonElement identity : request.getAsJsonObject("data").getAsJsonArray("sdk_identities")) {
                    if (!known(identity.getAsJsonObject().get("sdkKey"))) {
                        answer(exchange, 403, "{\"status\":false,\"msg\":\"unknown sdk key\"}");
                        return;
                    }
                }
                Map<String, Object> sdkInfo = new LinkedHashMap<>();
                sdkInfo.put("_id", "sdk1");
                sdkInfo.put("name", "app.main");
                sdkInfo.put("isEnabled", true);
                sdkInfo.put("permissionLevel", "campaign");
                sdkInfo.put("wifi_open_conf", 15);
                sdkInfo.put("key", sdkKey);
                answer.put("sdksInfo", Arrays.asList(sdkInfo));
                break;
            case "/api/find":
                List<String> seen = new ArrayList<>();
                for (JsonElement node : request.getAsJsonArray("wifiNodes")) {
                    seen.add(node.getAsJsonObject().get("bssid").getAsString());
                }
                List<Map<String, Object>> woorlds = new ArrayList<>();
                for (Map.Entry<String, List<String>> woorld : WOORLDS.entrySet()) {
                    if (woorld.getValue().stream().anyMatch(seen::contains)) {
                        Map<String, Object> info = new LinkedHashMap<>();
                        info.put("_id", woorld.getKey().toLowerCase());
                        info.put("displayName", woorld.getKey());
                        info.put("InWoorld", true);
                        woorlds.add(info);
                    }
                }
                answer.put("wifiWorlds", woorlds);
                answer.put("serverHost", url(""));
                break;
            case "/api/track":
            case "/api/campaign_track":
                if (!known(request.getAsJsonArray("data").get(0).getAsJsonObject().get("sdk_key"))) {
                    answer(exchange, 403, "{\"status\":false,\"msg\":\"unknown sdk key\"}");
                    return;
                }
                Map<String, Object> segment = new HashMap<>();
                segment.put("id", "seg1");
                segment.put("name", "Coffee lovers");
                Map<String, Object> notification = new LinkedHashMap<>();
                notification.put("id", "n1");
                notification.put("name", "Welcome to the Cafe");
                notification.put("msg", "A free refill today");
                notification.put("url", "http://cafe.example/refill");
                answer.put("campaigns", Map.of(sdkKey, "camp1"));
                answer.put("segmentations", Map.of(sdkKey, Arrays.asList(segment)));
                answer.put("notifications", Map.of(sdkKey, Arrays.asList(notification)));
                break;
            default: // app_state_change, set_sdk_custom_data, ap_report
                break;
        }
        answer(exchange, 200, gson.toJson(answer));
    }

    private boolean known(JsonElement key) {
        return key != null && !key.isJsonNull() && key.getAsString().equals(sdkKey);
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
