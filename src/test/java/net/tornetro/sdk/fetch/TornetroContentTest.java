package net.tornetro.sdk.fetch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Looper;

import app.main.Host;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tornetro.sdk.api.TornetroApi;
import net.tornetro.sdk.api.TornetroConfig;
import net.tornetro.sdk.api.TornetroResponseStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.TornetroServer;

/** The content fetch API and the cache under it, as the app's host code calls them. */
@RunWith(RobolectricTestRunner.class)
public class TornetroContentTest {

    private static final String FEED = "http://news.publisher.example/feed.json";
    private static final String LIVE = "http://news.publisher.example/live.json";

    private Host host;
    private TornetroServer server;
    private final List<Object> delivered = new ArrayList<>();

    private final IUrlCallback callback = new IUrlCallback() {
        @Override
        public Object parseBytes(byte[] data, Map<String, String> headers) {
            return new String(data, StandardCharsets.UTF_8);
        }

        @Override
        public boolean isSignificantChange(Object oldResult, Object currentResult) {
            return !oldResult.equals(currentResult);
        }

        @Override
        public void callback(Object parsed) {
            delivered.add(Looper.myLooper() == Looper.getMainLooper() ? parsed : "not on the main looper");
        }

        @Override
        public void error(Throwable t) {
            delivered.add(t);
        }
    };

    @Before
    public void startHost() throws Exception {
        host = new Host();
        server = host.tornetro;
        server.page("/feed.json", "application/json", "max-age=600", "{\"items\":1}".getBytes(StandardCharsets.UTF_8));
        server.page("/live.json", "application/json", "max-age=0", "{\"live\":1}".getBytes(StandardCharsets.UTF_8));
        server.setPolicy(new JSONObject().put("v", 1).put("c", new JSONArray()
                .put(new JSONObject().put("u", FEED).put("v", 1).put("key", "feed"))
                .put(new JSONObject().put("u", LIVE).put("v", 1))));
        // the server's push starts a prefetch of the catalog
        host.gcm("YOUR_GCM_SENDER_ID", tickle());
    }

    static Bundle tickle() {
        Bundle tickle = new Bundle();
        tickle.putString("collapse_key", "policy_tickle_1");
        return tickle;
    }

    @After
    public void stopHost() {
        host.stop();
    }

    private static String read(TornetroResponseStream response) {
        return new String(response.getDataAndCloseStream(), StandardCharsets.UTF_8);
    }

    private long requestsFor(String path) {
        return server.requests.stream().filter(request -> request.endsWith(path)).count();
    }

    @Test
    public void aFetchDeliversTheParsedContentOnTheMainLooper() throws Exception {
        TornetroApi.setNewDataCallback(FEED, callback);
        TornetroApi.fetch(FEED, CacheMode.CACHE_OTHERWISE_NETWORK);
        Host.runUntil(() -> delivered.size() == 1);
        assertEquals(List.of("{\"items\":1}"), delivered);
        assertEquals(1, requestsFor("/feed.json"));

        // a server that is gone: the error is delivered
        java.net.ServerSocket gone = new java.net.ServerSocket(0);
        gone.close();
        String unreachable = "http://127.0.0.1:" + gone.getLocalPort() + "/feed.json";
        TornetroApi.setNewDataCallback(unreachable, callback);
        TornetroApi.fetch(unreachable, CacheMode.NETWORK_ONLY);
        Host.runUntil(() -> delivered.size() == 2);
        assertTrue(delivered.get(1) instanceof Throwable);
        assertTrue(TornetroApi.isActive());

        // the SDK switched off: the plain fetch does the same
        TornetroApi.initDisabled(host.app, new TornetroConfig());
        server.page("/feed.json", "application/json", "max-age=600", "{\"items\":2}".getBytes(StandardCharsets.UTF_8));
        TornetroApi.fetch(FEED, CacheMode.CACHE_OTHERWISE_NETWORK);
        Host.runUntil(() -> delivered.size() == 3);
        assertEquals("{\"items\":2}", delivered.get(2));
    }

    @Test
    public void hitAndUpdateServesTheCacheThenASignificantChange() throws Exception {
        TornetroApi.setNewDataCallback(FEED, callback);
        TornetroApi.hitAndUpdate(FEED);
        Host.runUntil(() -> requestsFor("/feed.json") == 2);
        Host.runUntil(() -> delivered.size() == 2);
        assertEquals(List.of("{\"items\":1}"), delivered);

        server.page("/feed.json", "application/json", "max-age=600", "{\"items\":2}".getBytes(StandardCharsets.UTF_8));
        TornetroApi.hitAndUpdate(FEED);
        Host.runUntil(() -> delivered.size() == 3);
        assertEquals(List.of("{\"items\":1}", "{\"items\":1}", "{\"items\":2}"), delivered);
    }

    @Test
    public void fetchUrlServesFreshEntriesFromTheCacheAndRevalidatesStaleOnes() throws Exception {
        assertNull(TornetroApi.fetchUrl("http://news.publisher.example/none.json", new HashMap<>(), CacheMode.CACHE_ONLY));
        TornetroResponseStream cached = TornetroApi.fetchUrl(FEED, new HashMap<>(), CacheMode.CACHE_ONLY);
        assertEquals(200, cached.responseCode);
        assertEquals("{\"items\":1}", read(cached));
        assertEquals("application/json", cached.httpResponseHeaders.get("Content-Type"));
        assertFalse(cached.etag.isEmpty());
        assertTrue(cached.ttl > System.currentTimeMillis());
        assertEquals("{\"items\":1}", read(TornetroApi.fetchUrl(FEED, new HashMap<>(), CacheMode.CACHE_OTHERWISE_NETWORK)));
        assertEquals("{\"items\":1}", read(TornetroApi.fetchUrlByPost(FEED, new HashMap<>(), CacheMode.CACHE_OTHERWISE_NETWORK)));
        assertEquals(1, requestsFor("/feed.json"));
        TornetroResponseStream range = TornetroApi.fetchUrl(FEED, new HashMap<>(Map.of("Range", "bytes=2-6")), CacheMode.CACHE_OTHERWISE_NETWORK);
        assertEquals(206, range.responseCode);
        assertEquals("items", read(range)); // ends at the range's end

        // the stale entry is checked with the server, which answers it has not changed
        assertNull(TornetroApi.fetchUrl(LIVE, new HashMap<>(), CacheMode.CACHE_ONLY));
        assertEquals("{\"live\":1}", read(TornetroApi.fetchUrl(LIVE, new HashMap<>(), CacheMode.CACHE_OTHERWISE_NETWORK)));
        Host.runUntil(() -> server.statuses("/live.json").size() == 2);
        assertEquals(List.of(200, 304), server.statuses("/live.json"));
    }

    @Test
    public void theCacheKeepsToThePolicysCapacityEvictingTheOldest() throws Exception {
        // a new process whose stored policy gives the cache 5000 bytes
        host.app.getSharedPreferences("tornetro_prefs", android.content.Context.MODE_PRIVATE).edit().putString("pref_policy",
                new JSONObject().put("v", 1).put("cache", new JSONObject().put("c_k", 5)).toString()).commit();
        host.resetTornetro();
        TornetroApi.init(host.app);
        JSONArray catalog = new JSONArray();
        for (int page = 0; page < 3; page++) {
            server.page("/page" + page + ".html", "text/html", "max-age=600", new byte[1500]);
            catalog.put(new JSONObject().put("u", "http://news.publisher.example/page" + page + ".html").put("v", 1).put("l", 90 - page));
        }
        server.setPolicy(new JSONObject().put("v", 2).put("cache", new JSONObject().put("c_k", 5)).put("c", catalog));
        host.gcm("YOUR_GCM_SENDER_ID", tickle());
        assertNull(TornetroApi.fetchUrl("http://news.publisher.example/page0.html", new HashMap<>(), CacheMode.CACHE_ONLY));
        assertEquals(1500, TornetroApi.fetchUrl("http://news.publisher.example/page2.html", new HashMap<>(), CacheMode.CACHE_ONLY)
                .getDataAndCloseStream().length);
    }

    @Test
    public void updateCacheExpiresTheEntry() throws Exception {
        read(TornetroApi.fetchUrl(FEED, new HashMap<>(), CacheMode.CACHE_OTHERWISE_NETWORK));
        assertFalse(TornetroApi.updateCache(FEED, new ByteArrayInputStream(new byte[0]), new HashMap<>()));
        Host.runUntil(() -> TornetroApi.fetchUrl(FEED, new HashMap<>(), CacheMode.CACHE_ONLY) == null);
        assertNull(TornetroApi.fetchUrl(FEED, new HashMap<>(), CacheMode.CACHE_ONLY));
    }
}
