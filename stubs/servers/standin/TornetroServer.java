package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Tornetro servers on 127.0.0.1: the service map, which names this server for every service, and
 * the services. POLICY answers the policy it holds, or a patch from the version the request names when it holds
 * that one; TIME answers with its Date; REPORTS and ERRORS keep the events they are sent (gunzipped form posts),
 * DEBUG_LOGS the logs, REGISTER the devices' registrations. Every request is kept, as "METHOD path?query".
 */
public class TornetroServer {

    private final HttpServer server;
    private final Map<Long, JSONObject> policies = new ConcurrentHashMap<>();
    private volatile JSONObject policy;
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public final List<JSONObject> reports = new CopyOnWriteArrayList<>();
    public final List<JSONObject> errors = new CopyOnWriteArrayList<>();
    public final List<Map<String, String>> reportParams = new CopyOnWriteArrayList<>();
    public final List<Map<String, String>> registrations = new CopyOnWriteArrayList<>();
    public final List<String> debugLogs = new CopyOnWriteArrayList<>();
    /** The status REPORTS and ERRORS answer with. */
    public volatile int reportsStatus = 200;

    public TornetroServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The service map's URL template, as the SDK fills it. */
    public String serviceMapUrl() {
        return url("/servicemap?package={PACKAGE_NAME}&sdk_ver={SDK_VERSION}");
    }

    /** The policy POLICY answers with from now on; earlier ones stay known, to patch from. */
    public void setPolicy(JSONObject policy) throws JSONException {
        policies.put(policy.getLong("v"), policy);
        this.policy = policy;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
        try {
            byte[] body = read(exchange);
            if (path.equals("/servicemap")) {
                JSONArray services = new JSONArray();
                String[][] names = {{"POLICY", "/policy?version={FILE_VERSION}&package={PACKAGE_NAME}"}, {"TIME", "/time"},
                        {"REGISTER", "/register"}, {"REPORTS", "/reports"}, {"ERRORS", "/errors"}, {"DEBUG_LOGS", "/logs/{LOG_NAME}"}};
                for (String[] service : names) {
                    services.put(new JSONObject().put("name", service[0]).put("url", url(service[1])));
                }
                respond(exchange, 200, new JSONObject().put("services", services).toString());
            } else if (path.equals("/policy") && policy != null) {
                respond(exchange, 200, policyFrom(query(query).get("version")).toString());
            } else if (path.equals("/time")) {
                respond(exchange, 200, "");
            } else if (path.equals("/reports") || path.equals("/errors")) {
                Map<String, String> params = query(new String(body, StandardCharsets.UTF_8));
                reportParams.add(params);
                JSONArray events = new JSONArray(params.get("events"));
                for (int i = 0; i < events.length(); i++) {
                    (path.equals("/reports") ? reports : errors).add(events.getJSONObject(i));
                }
                respond(exchange, reportsStatus, "");
            } else if (path.equals("/register")) {
                registrations.add(query(new String(body, StandardCharsets.UTF_8)));
                respond(exchange, 200, "");
            } else if (path.startsWith("/logs/")) {
                debugLogs.add(new String(body, StandardCharsets.UTF_8));
                respond(exchange, 200, "");
            } else {
                respond(exchange, 404, "");
            }
        } catch (JSONException e) {
            respond(exchange, 400, e.toString());
        }
    }

    /** The policy, or a patch to it from the version asked for ("v.ucv") when that one is known. */
    private JSONObject policyFrom(String version) throws JSONException {
        JSONObject current = policy;
        JSONObject from = version == null || version.isEmpty() ? null : policies.get(Long.valueOf(version.split("\\.")[0]));
        if (from == null || from == current) {
            return current;
        }
        JSONArray operations = new JSONArray();
        for (Iterator<String> keys = current.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!from.has(key) || !from.get(key).toString().equals(current.get(key).toString())) {
                operations.put(new JSONObject().put("o", "A").put("p", new JSONArray().put(key)).put("v", current.get(key)));
            }
        }
        for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!current.has(key)) {
                operations.put(new JSONObject().put("o", "R").put("p", new JSONArray().put(key)));
            }
        }
        return new JSONObject().put("v", current.get("v")).put("p", new JSONObject().put("o", operations));
    }

    private static byte[] read(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        return in.readAllBytes();
    }

    private static Map<String, String> query(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                String[] nameValue = pair.split("=", 2);
                params.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                        nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
