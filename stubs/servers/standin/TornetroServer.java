package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import com.davidehrmann.vcdiff.VCDiffEncoderBuilder;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Tornetro servers on 127.0.0.1: the service map, which names this server for every service, and
 * the services. POLICY answers the policy it holds, or a patch from the version the request names when it holds
 * that one; TIME answers with its Date; REPORTS and ERRORS keep the events they are sent (gunzipped form posts),
 * DEBUG_LOGS the logs, REGISTER the devices' registrations. CONTENT answers a file's latest version as the SDK's
 * payload (UBJSON: "t" version, "c" checksum, "d" the bytes, or "f" and "o" a VCDIFF patch from the version asked
 * for). It also serves publisher pages, under any host that reaches it as a proxy, with ETag, Last-Modified,
 * Cache-Control, ranges (206) and conditional requests (304). Every request is kept, as "METHOD path?query", and
 * the status it was answered with.
 */
public class TornetroServer {

    private final HttpServer server;
    private final Map<Long, JSONObject> policies = new ConcurrentHashMap<>();
    private volatile JSONObject policy;
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final List<String> answers = new CopyOnWriteArrayList<>();
    public final List<JSONObject> reports = new CopyOnWriteArrayList<>();
    public final List<JSONObject> errors = new CopyOnWriteArrayList<>();
    public final List<Map<String, String>> reportParams = new CopyOnWriteArrayList<>();
    public final List<Map<String, String>> registrations = new CopyOnWriteArrayList<>();
    public final List<String> debugLogs = new CopyOnWriteArrayList<>();
    private final Map<String, Page> pages = new ConcurrentHashMap<>();
    private final Map<String, Map<Long, byte[]>> files = new ConcurrentHashMap<>();
    /** The status REPORTS and ERRORS answer with; they keep what they are sent only with 200. */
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

    /** A publisher page, at this path under any host. */
    public void page(String path, String contentType, String cacheControl, byte[] body) {
        pages.put(path, new Page(contentType, cacheControl, body));
    }

    /** A version of the CONTENT file with the key; the latest is served, and earlier ones patched from. */
    public void file(String key, long version, byte[] body) {
        files.computeIfAbsent(key, k -> new ConcurrentHashMap<>()).put(version, body);
    }

    public static int crc(byte[] bytes) {
        CRC32 crc = new CRC32();
        crc.update(bytes);
        return (int) crc.getValue();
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
                        {"CONTENT", "/content/{FILE_ID}?publisher={PUBLISHER_ID}&version={FILE_VERSION}"},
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
                int status = reportsStatus;
                if (status == 200) {
                    Map<String, String> params = query(new String(body, StandardCharsets.UTF_8));
                    reportParams.add(params);
                    JSONArray events = new JSONArray(params.get("events"));
                    for (int i = 0; i < events.length(); i++) {
                        (path.equals("/reports") ? reports : errors).add(events.getJSONObject(i));
                    }
                }
                respond(exchange, status, "");
            } else if (path.equals("/register")) {
                registrations.add(query(new String(body, StandardCharsets.UTF_8)));
                respond(exchange, 200, "");
            } else if (path.startsWith("/content/") && files.containsKey(path.substring("/content/".length()))) {
                content(exchange, files.get(path.substring("/content/".length())), query(query).get("version"));
            } else if (pages.containsKey(path)) {
                pages.get(path).serve(exchange);
            } else if (path.startsWith("/logs/")) {
                debugLogs.add(new String(body, StandardCharsets.UTF_8));
                respond(exchange, 200, "");
            } else {
                respond(exchange, 404, "");
            }
        } catch (JSONException e) {
            respond(exchange, 400, e.toString());
        } finally {
            answers.add(exchange.getResponseCode() + " " + path);
        }
    }

    /** The statuses the requests for the path were answered with. */
    public List<Integer> statuses(String path) {
        List<Integer> statuses = new ArrayList<>();
        for (String answer : answers) {
            if (answer.endsWith(" " + path)) {
                statuses.add(Integer.valueOf(answer.split(" ")[0]));
            }
        }
        return statuses;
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

    private static void content(HttpExchange exchange, Map<Long, byte[]> versions, String fromVersion) throws IOException {
        long version = versions.keySet().stream().max(Long::compare).get();
        byte[] from = fromVersion == null || fromVersion.isEmpty() ? null : versions.get(Long.valueOf(fromVersion));
        byte[] payload = payload(version, versions.get(version), from == null ? -1 : Long.parseLong(fromVersion), from);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.getResponseHeaders().set("ETag", "\"" + version + "\"");
        exchange.sendResponseHeaders(200, payload.length);
        try (OutputStream response = exchange.getResponseBody()) {
            response.write(payload);
        }
    }

    /** The payload of a file's version: the bytes, or a patch from the earlier version when given. */
    public static byte[] payload(long version, byte[] body, long fromVersion, byte[] from) throws IOException {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(payload);
        out.writeByte('{');
        out.writeByte('#');
        writeInt(out, from == null ? 3 : 4);
        writeKey(out, "t");
        writeInt(out, (int) version);
        writeKey(out, "c");
        CRC32 checksum = new CRC32();
        checksum.update(body);
        checksum.update(ByteBuffer.allocate(8).putLong(version).array());
        writeInt(out, (int) checksum.getValue());
        if (from == null) {
            writeKey(out, "d");
            writeBytes(out, body);
        } else {
            ByteArrayOutputStream patch = new ByteArrayOutputStream();
            VCDiffEncoderBuilder.builder().withDictionary(from).buildSimple().encode(body, patch);
            writeKey(out, "f");
            writeInt(out, (int) fromVersion);
            writeKey(out, "o");
            writeBytes(out, patch.toByteArray());
        }
        return payload.toByteArray();
    }

    private static void writeInt(DataOutputStream out, int value) throws IOException {
        out.writeByte('l');
        out.writeInt(value);
    }

    private static void writeKey(DataOutputStream out, String key) throws IOException {
        byte[] bytes = key.getBytes(StandardCharsets.UTF_8);
        writeInt(out, bytes.length);
        out.write(bytes);
    }

    private static void writeBytes(DataOutputStream out, byte[] bytes) throws IOException {
        out.writeBytes("[$U#");
        writeInt(out, bytes.length);
        out.write(bytes);
    }

    private static class Page {
        final String contentType;
        final String cacheControl;
        final byte[] body;
        final String etag;
        final String lastModified;

        Page(String contentType, String cacheControl, byte[] body) {
            this.contentType = contentType;
            this.cacheControl = cacheControl;
            this.body = body;
            this.etag = "\"" + Integer.toHexString(crc(body)) + "\"";
            this.lastModified = httpDate(System.currentTimeMillis() - 60_000);
        }

        void serve(HttpExchange exchange) throws IOException {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.getResponseHeaders().set("Cache-Control", cacheControl);
            exchange.getResponseHeaders().set("ETag", etag);
            exchange.getResponseHeaders().set("Last-Modified", lastModified);
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
            String ifNoneMatch = exchange.getRequestHeaders().getFirst("If-None-Match");
            String ifModifiedSince = exchange.getRequestHeaders().getFirst("If-Modified-Since");
            if (etag.equals(ifNoneMatch) || (ifNoneMatch == null && lastModified.equals(ifModifiedSince))) {
                exchange.sendResponseHeaders(304, -1);
                exchange.close();
                return;
            }
            String range = exchange.getRequestHeaders().getFirst("Range");
            String ifRange = exchange.getRequestHeaders().getFirst("If-Range");
            if (range != null && range.startsWith("bytes=") && (ifRange == null || ifRange.equals(etag))) {
                String[] bounds = range.substring("bytes=".length()).split("-", 2);
                int start = Integer.parseInt(bounds[0]);
                int end = bounds[1].isEmpty() ? body.length - 1 : Math.min(Integer.parseInt(bounds[1]), body.length - 1);
                exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + body.length);
                exchange.sendResponseHeaders(206, end - start + 1);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body, start, end - start + 1);
                }
                return;
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static String httpDate(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(millis));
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
        byte[] bytes = (body.isEmpty() && status >= 400 ? "status " + status : body).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
