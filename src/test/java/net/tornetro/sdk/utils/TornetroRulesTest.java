package net.tornetro.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import net.tornetro.sdk.cache.CacheMetadata;
import net.tornetro.sdk.cache.stream.ArrayStreamSource;
import net.tornetro.sdk.checksum.RegexCrcOutputStream;
import net.tornetro.sdk.config.PersistedValue;
import net.tornetro.sdk.config.patch.JsonPatcher;
import net.tornetro.sdk.config.patch.PatchPayload;
import net.tornetro.sdk.fetch.FetchPlaylist;
import net.tornetro.sdk.utils.threads.ThreadManager;
import net.tornetro.utils.AsyncResult;
import net.tornetro.utils.ExpirationUtils;
import net.tornetro.utils.LogSink;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.TornetroServer;

/**
 * The rules that the Tornetro jobs rest on: JSON patches, payload checks, HTTP failures, expiry, the thread pool, the
 * cache's streams and headers, stored values.
 */
@RunWith(RobolectricTestRunner.class)
public class TornetroRulesTest {

    @Test
    public void aJsonPatchAppliesEachOfItsOperations() throws Exception {
        JSONObject policy = new JSONObject("{\"a\":1,\"b\":[10,11,12,13],\"c\":\"old\",\"d\":{\"e\":2}}");
        JSONArray operations = new JSONArray()
                .put(new JSONObject("{\"o\":\"A\",\"p\":[\"f\"],\"v\":5}"))
                .put(new JSONObject("{\"o\":\"R\",\"p\":[\"a\"]}"))
                .put(new JSONObject("{\"o\":\"X\",\"p\":[\"c\"],\"v\":\"new\"}"))
                .put(new JSONObject("{\"o\":\"S\",\"p\":[\"d\",\"e\"],\"tp\":[\"g\"]}"))
                .put(new JSONObject("{\"o\":\"L\",\"p\":[\"b\"],\"v\":[0]}"))
                .put(new JSONObject("{\"o\":\"B\",\"p\":[\"b\",0],\"v\":[1,2]}"))
                .put(new JSONObject("{\"o\":\"M\",\"p\":[\"f\"],\"tp\":[\"h\"],\"v\":6}"));
        JSONObject patched = (JSONObject) JsonPatcher.apply(operations, policy);
        assertEquals(new JSONObject("{\"b\":[1,2,11,12,13],\"c\":\"new\",\"d\":{},\"g\":2,\"h\":6}").toString(), patched.toString());
        assertEquals("{\"a\":1,\"b\":[10,11,12,13],\"c\":\"old\",\"d\":{\"e\":2}}", policy.toString());
        assertThrows(JsonPatcher.JsonPatchException.class,
                () -> JsonPatcher.apply(new JSONArray().put(new JSONObject("{\"o\":\"A\",\"p\":[\"x\",\"y\"],\"v\":1}")), policy));
        assertEquals("[10,12]", JsonPatcher.apply(new JSONArray().put(new JSONObject("{\"o\":\"R\",\"p\":[1]}")),
                new JSONArray("[10,11,12]")).toString()); // an element of a top-level array
    }

    @Test
    public void streamsAndHeadersAtTheEdgesOfWhatTheyAreGiven() throws Exception {
        FetchPlaylist list = new FetchPlaylist();
        list.segments = new ArrayList<>(List.of(list.new Segment2(0, 10, -1, 10, null))); // starts past the cached bytes
        CombiningInputStream combined = new CombiningInputStream(new InputStream[] {new ByteArrayInputStream(new byte[4])}, list);
        ExecutorService reader = Executors.newSingleThreadExecutor();
        assertEquals(-1, (int) reader.submit(() -> combined.read()).get(5, TimeUnit.SECONDS));
        reader.shutdown();

        Map<String, List<String>> unknownTotal = Map.of("content-range", List.of("bytes 0-9/*"));
        assertEquals(-1, new ConnectionResponse(null, null, new HttpResponse(206, unknownTotal, 0)).getFileSize());
        assertNull(new ArrayStreamSource(new CacheMetadata(), new InputStream[3], new long[3]).getContentType()); // no headers kept

        RegexCrcOutputStream wholeText = new RegexCrcOutputStream(new ByteArrayOutputStream(), null, "UTF-8", 3);
        wholeText.write("abc".getBytes(StandardCharsets.UTF_8));
        CRC32 crc = new CRC32();
        crc.update("abc".getBytes(StandardCharsets.UTF_8));
        assertEquals((int) crc.getValue(), wholeText.getChecksum());

        assertEquals("null", FileLogger.formatMessage(true, false, (Object) null));
    }

    @Test
    public void aStoredValueThatCannotBeReadGivesWayToTheNext() throws Exception {
        TornetroPreferences prefs = new TornetroPreferences(RuntimeEnvironment.getApplication());
        prefs.putString("pref_test_value", "{not json");
        List<String> delivered = new ArrayList<>();
        PersistedValue<JSONObject> value = new PersistedValue<>(prefs, "pref_test_value", false, new PersistedValue.JsonValueParser<JSONObject>() {
            @Override
            public JSONObject parse(String rawJson) throws JSONException {
                return new JSONObject(rawJson);
            }

            @Override
            public void deliver(JSONObject data, boolean fromStorage) {
                delivered.add(data + " " + fromStorage);
            }
        });
        value.setData(new JSONObject().put("v", 2)); // before the load: applied once it is done
        value.load();
        assertEquals(List.of("null true", "{\"v\":2} false"), delivered);
        assertEquals("{\"v\":2}", prefs.getString("pref_test_value"));
    }

    @Test
    public void aPayloadIsDecodedInFullOrAsAPatchAndRefusedWhenItsChecksumFails() throws Exception {
        byte[] first = "first version".getBytes(StandardCharsets.UTF_8);
        byte[] second = "second version".getBytes(StandardCharsets.UTF_8);
        assertEquals("first version", new String(new PatchPayload(TornetroServer.payload(1, first, -1, null), null)
                .decodeContent("u", null), StandardCharsets.UTF_8));
        PatchPayload patch = new PatchPayload(TornetroServer.payload(2, second, 1, first), null);
        assertEquals("second version", new String(patch.decodeContent("u", new AsyncResult<>(first, 1)), StandardCharsets.UTF_8));

        byte[] corrupted = TornetroServer.payload(1, first, -1, null);
        corrupted[corrupted.length - 1] ^= 1;
        assertThrows(IOException.class, () -> new PatchPayload(corrupted, null).decodeContent("u", null));
    }

    @Test
    public void httpCallsGiveErrorStatusesAndTimeOut() throws Exception {
        HttpUtil http = new HttpUtil(new SystemClock(), new TornetroSslConfigurator());
        TornetroServer server = new TornetroServer();
        try (ServerSocket silent = new ServerSocket(0)) {
            assertEquals(404, http.download(new URL(server.url("/nothing")), 1000, 1000).getResponseCode());
            assertEquals(200, http.postParams(new URL(server.url("/register")), Map.of("regId", "r1"), 1000, 1000,
                    HttpUtil.CompressionMode.COMPRESS).getResponseCode());
            assertEquals("r1", server.registrations.get(0).get("regId"));
            assertThrows(SocketTimeoutException.class,
                    () -> http.download(new URL("http://127.0.0.1:" + silent.getLocalPort() + "/"), 300, 300));
        } finally {
            server.stop();
        }
    }

    @Test
    public void expiryComesFromMaxAgeElseFromExpiresAgainstDate() throws Exception {
        long now = System.currentTimeMillis();
        assertEquals(now + 60_000, ExpirationUtils.getExpiry(Map.of("cache-control", List.of("public, max-age=90"),
                "age", List.of("30"))), 1000);
        assertEquals(now, ExpirationUtils.getExpiry(Map.of("cache-control", List.of("no-cache"))), 1000);
        assertEquals(now + 3_600_000, ExpirationUtils.getExpiry(Map.of(
                "expires", List.of("Thu, 01 Jan 2026 01:00:00 GMT"), "date", List.of("Thu, 01 Jan 2026 00:00:00 GMT"))), 1000);
        assertEquals(0, ExpirationUtils.getExpiry(Map.of()));
    }

    @Test
    public void theNamedThreadsRunTheirTasksAndReportFailures() throws Exception {
        List<String> errors = new CopyOnWriteArrayList<>();
        ThreadManager threads = new ThreadManager();
        threads.initPool(1, new LogSink() {
            @Override
            public String debug(long filter, Object... messageParts) {
                return "";
            }

            @Override
            public String info(long filter, Object... messageParts) {
                return "";
            }

            @Override
            public String error(long filter, Throwable t, Object... messageParts) {
                errors.add(t.getMessage());
                return "";
            }
        }, Thread.NORM_PRIORITY, "pool");
        List<String> ran = new CopyOnWriteArrayList<>();
        threads.runOnNamedThread("FILE_LOGGER_THREAD", () -> ran.add(Thread.currentThread().getName()));
        threads.runOnNamedThread("FILE_LOGGER_THREAD", () -> {
            throw new IllegalStateException("disk full");
        });
        threads.submit(() -> ran.add(Thread.currentThread().getName())).get(1, TimeUnit.SECONDS);
        for (int i = 0; i < 50 && errors.isEmpty(); i++) {
            Thread.sleep(20);
        }
        assertEquals(List.of("disk full"), errors);
        ran.sort(null); // the pool's task and the named thread's run side by side
        assertTrue(ran.toString(), ran.get(0).startsWith("dedicated thread") && ran.get(1).startsWith("pool"));
    }
}
