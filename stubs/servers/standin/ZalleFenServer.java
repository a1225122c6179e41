package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the ZalleFen push server on 127.0.0.1: the /api calls of PAServerManager. It knows the app's SDK key
 * and those added to sdkKeys (others are refused with 403), keeps what it is sent (devices with the key they registered
 * under, their push tokens and tags, events, clicks, test notification requests) and answers from it: the enrichment
 * of the campaigns it holds, their content articles, a device's tags, and the configuration and content a sync gets.
 * It also serves the images its campaigns name, under /images/.
 */
public class ZalleFenServer {

    public static class Device {
        public volatile String sdkKey;
        public volatile String pushToken;
        public volatile boolean registered;
        public final Map<String, String> tags = new ConcurrentHashMap<>();
    }

    private final HttpServer server;
    public final Set<String> sdkKeys = ConcurrentHashMap.newKeySet();
    public final Map<String, Device> devices = new ConcurrentHashMap<>();
    public final List<JSONObject> events = new CopyOnWriteArrayList<>();
    public final List<JSONObject> clicks = new CopyOnWriteArrayList<>();
    public final List<String> testNotifications = new CopyOnWriteArrayList<>();
    public final Map<String, JSONObject> campaigns = new ConcurrentHashMap<>();
    public final JSONArray articles = new JSONArray();
    /** The internal content the campaigns' enrichment features carry: the articles, unless a test sets another. */
    public volatile JSONObject internalContent;
    public JSONObject config;

    public ZalleFenServer(int port, String sdkKey) throws IOException {
        sdkKeys.add(sdkKey);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        try {
            campaigns.put("camp1", new JSONObject()
                    .put("campaign_id", "camp1")
                    .put("image_url", url("/images/main.png"))
                    .put("template", new JSONObject()
                            .put("template_id", "t1")
                            .put("layout_id", "content_with_two")
                            .put("settings", new JSONObject().put("theme", "light").put("show_big_share_button", true))
                            .put("translations", new JSONObject()
                                    .put("recommendations_title", "More for you")
                                    .put("share_subject", "Look at this")
                                    .put("share_prefix", "From the app:"))
                            .put("features", new JSONArray().put(new JSONObject()
                                    .put("type", "content_feed")
                                    .put("position", 1)
                                    .put("data", new JSONObject().put("recommendations_title", true))))));
            campaigns.put("camp_ob", new JSONObject()
                    .put("campaign_id", "camp_ob")
                    .put("image_url", url("/images/main.png"))
                    .put("template", new JSONObject()
                            .put("template_id", "t2")
                            .put("layout_id", "content_wide_image_with_two")
                            .put("translations", new JSONObject().put("ob_ext_prefix", "Promoted"))
                            .put("features", new JSONArray().put(new JSONObject()
                                    .put("type", "external_content")
                                    .put("position", 1)
                                    .put("data", new JSONObject().put("type", "ob_sdk").put("ob_widget_id", "AR_1")
                                            .put("ob_client_url", "http://news.example/1").put("recommendations_title", false))))));
            internalContent = new JSONObject().put("articles", articles);
            config = new JSONObject().put("enabled", true).put("s_sim_th", 0.6).put("priority", 1);
            String[] titles = {"Rain expected over the weekend", "Local team wins the cup", "New bridge opens downtown"};
            for (int i = 0; i < titles.length; i++) {
                articles.put(new JSONObject()
                        .put("al_id", "a" + (i + 1))
                        .put("title", titles[i])
                        .put("url", "http://news.example/" + (i + 1))
                        .put("thumb_url", url("/images/thumb" + (i + 1) + ".png"))
                        .put("publisher", "News Example")
                        .put("media_type", i == 1 ? "video" : "article"));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/images/")) {
            BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = image.createGraphics();
            graphics.setColor(new Color(path.hashCode()));
            graphics.fillRect(0, 0, 64, 64);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            answer(exchange, 200, png.toByteArray());
            return;
        }
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (!sdkKeys.contains(request.optString("sdk_key"))) {
                answer(exchange, 403, new JSONObject().put("success", false).put("message", "unknown sdk key"));
                return;
            }
            Device device = devices.computeIfAbsent(request.getString("device_id"), id -> new Device());
            JSONObject answer = new JSONObject().put("success", true);
            switch (path) {
                case "/api/register":
                    device.registered = true;
                    device.sdkKey = request.getString("sdk_key");
                    device.pushToken = request.optString("push_token", device.pushToken);
                    break;
                case "/api/unregister":
                    device.registered = false;
                    break;
                case "/api/push_token":
                    device.pushToken = request.getString("push_token");
                    break;
                case "/api/enrichment":
                case "/api/enrichment_features":
                    JSONObject campaign = campaigns.get(request.optString("campaign_id"));
                    if (campaign == null) {
                        answer(exchange, 404, new JSONObject().put("success", false).put("message", "no such campaign"));
                        return;
                    }
                    answer = path.equals("/api/enrichment") ? campaign
                            : answer.put("internal_content", internalContent);
                    break;
                case "/api/sync":
                    answer.put("config", config).put("internal_content", new JSONObject().put("articles", articles));
                    break;
                case "/api/clicks":
                case "/api/events":
                    JSONArray sent = request.getJSONArray("events");
                    for (int i = 0; i < sent.length(); i++) {
                        (path.equals("/api/clicks") ? clicks : events).add(sent.getJSONObject(i));
                    }
                    break;
                case "/api/test_notification":
                    testNotifications.add(request.getString("notification_id"));
                    break;
                case "/api/tags/add":
                    JSONArray added = request.getJSONArray("tags");
                    for (int i = 0; i < added.length(); i++) {
                        device.tags.put(added.getJSONObject(i).getString("name"), added.getJSONObject(i).getString("value"));
                    }
                    break;
                case "/api/tags/remove":
                    JSONArray removed = request.getJSONArray("names");
                    for (int i = 0; i < removed.length(); i++) {
                        device.tags.remove(removed.getString(i));
                    }
                    break;
                case "/api/tags":
                    JSONArray tags = new JSONArray();
                    for (Map.Entry<String, String> tag : device.tags.entrySet()) {
                        tags.put(new JSONObject().put("name", tag.getKey()).put("value", tag.getValue()));
                    }
                    answer.put("tags", tags);
                    break;
                default:
                    answer(exchange, 404, new JSONObject().put("success", false).put("message", "no such call"));
                    return;
            }
            answer(exchange, 200, answer);
        } catch (JSONException e) {
            answer(exchange, 400, e.getMessage().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void answer(HttpExchange exchange, int status, JSONObject body) throws IOException {
        answer(exchange, status, body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
