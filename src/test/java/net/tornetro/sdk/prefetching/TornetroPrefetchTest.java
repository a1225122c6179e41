package net.tornetro.sdk.prefetching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import app.main.Host;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;

import net.tornetro.sdk.api.TornetroApi;
import net.tornetro.sdk.api.TornetroResponseStream;
import net.tornetro.sdk.fetch.CacheMode;
import net.tornetro.sdk.gcm.InstanceIdRefreshService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.TornetroServer;

/** The full SDK as the app starts it, and the prefetch that the server's pushes start. */
@RunWith(RobolectricTestRunner.class)
public class TornetroPrefetchTest {

    private static final String SENDER = "YOUR_GCM_SENDER_ID";
    private static final String SITE = "http://news.publisher.example";
    private static final byte[] ARTICLE = "<html>the bridge opens</html>".getBytes(StandardCharsets.UTF_8);
    private static final byte[] ANCHOR = "anchor".getBytes(StandardCharsets.UTF_8);

    private Host host;
    private TornetroServer server;

    @Before
    public void startHost() throws Exception {
        host = new Host();
        server = host.tornetro;
        server.page("/article.html", "text/html", "max-age=600", ARTICLE);
        server.page("/anchor.txt", "text/plain", "max-age=600", ANCHOR);
        server.file("story", 1, "the story, first version".getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void stopHost() {
        host.stop();
    }

    /** A policy whose push period ends in an hour, with the catalog's items. */
    private static JSONObject policy(long version, JSONObject... items) throws Exception {
        return new JSONObject().put("v", version).put("ucv", 1)
                .put("nG", System.currentTimeMillis() / 1000 + 3600).put("c", new JSONArray(List.of(items)));
    }

    private static JSONObject item(String path, long version) throws Exception {
        return new JSONObject().put("u", SITE + path).put("v", version);
    }

    private static Bundle tickle() {
        Bundle tickle = new Bundle();
        tickle.putString("collapse_key", "policy_tickle_1");
        return tickle;
    }

    private static String cached(String path) {
        TornetroResponseStream cached = TornetroApi.fetchUrl(SITE + path, new HashMap<>(), CacheMode.CACHE_ONLY);
        return cached == null ? null : new String(cached.getDataAndCloseStream(), StandardCharsets.UTF_8);
    }

    private long requestsFor(String path) {
        return server.requests.stream().filter(request -> request.startsWith("GET " + path)).count();
    }

    @Test
    public void theStartRegistersForPushAndTheTokenRefreshRegistersAgain() throws Exception {
        Host.runUntil(() -> server.registrations.size() == 1);
        assertTrue(TornetroApi.isActive());
        assertEquals("GCM", server.registrations.get(0).get("push"));
        assertEquals("app.main", server.registrations.get(0).get("packageName"));
        assertEquals("a1b2c3d4e5f60718", server.registrations.get(0).get("userId"));
        assertTrue(server.registrations.get(0).get("regId").contains(SENDER));

        host.app.startService(new Intent("com.google.android.gms.iid.InstanceID").setClass(host.app, InstanceIdRefreshService.class));
        host.runStartedServices(InstanceIdRefreshService.class);
        Host.runUntil(() -> server.registrations.size() == 2);
        assertEquals(server.registrations.get(0), server.registrations.get(1));
    }

    @Test
    public void aPushPrefetchesTheCatalogAndThenOnlyWhatChanged() throws Exception {
        server.setPolicy(policy(1,
                item("/article.html", 1).put("h", TornetroServer.crc(ARTICLE)),
                item("/story.html", 1).put("download", "CDN_PROCESSING").put("key", "story").put("pi", 7),
                item("/grouped.html", 1).put("g", "no-such-group"))
                .put("pA", new JSONArray().put(new JSONObject().put("aU", SITE + "/anchor.txt").put("aC", TornetroServer.crc(ANCHOR)))));
        server.page("/grouped.html", "text/html", "max-age=600", ARTICLE);
        host.gcm(SENDER, tickle());

        assertEquals(0, TornetroApi.getLastPrefetchExitCode());
        assertTrue(TornetroApi.getLastPrefetchEndTime() > 0);
        assertTrue(TornetroApi.getInGcmPeriod());
        assertEquals("<html>the bridge opens</html>", cached("/article.html"));
        assertEquals("the story, first version", cached("/story.html"));
        assertEquals("<html>the bridge opens</html>", cached("/grouped.html"));
        assertTrue(server.requests.contains("GET /content/story?publisher=7&version="));
        assertTrue(requestsFor("/anchor.txt") > 0);

        // the next policy is sent as a patch, the story as a patch of the cached version
        server.file("story", 2, "the story, second version".getBytes(StandardCharsets.UTF_8));
        server.setPolicy(policy(2,
                item("/article.html", 1).put("h", TornetroServer.crc(ARTICLE)),
                item("/story.html", 2).put("download", "CDN_PROCESSING").put("key", "story").put("pi", 7)));
        host.gcm(SENDER, tickle());
        assertTrue(server.requests.contains("GET /policy?version=1.1&package=app.main"));
        assertTrue(server.requests.contains("GET /content/story?publisher=7&version=1"));
        assertEquals("the story, second version", cached("/story.html"));
        assertEquals(1, requestsFor("/article.html"));

        TornetroApi.transmit();
        host.runStartedServices(net.tornetro.sdk.network.TransmitReportsService.class);
        Host.runUntil(() -> server.reports.stream().filter(report -> report.optString("type").equals("FETCH_STAT")).count() == 2);
        assertEquals(2, server.reports.stream().filter(report -> report.optString("type").equals("FETCH_STAT")).count());
    }

    @Test
    public void anItemThatKeepsFailingIsSuppressed() throws Exception {
        server.setPolicy(policy(1, item("/article.html", 1).put("h", TornetroServer.crc(ARTICLE) + 1)));
        // six failures suppress it; a sniff then finds it still failing, and the next one is ten minutes away
        for (int run = 0; run < 8 && requestsFor("/article.html") < 7; run++) {
            host.gcm(SENDER, tickle());
        }
        assertEquals(7, requestsFor("/article.html"));
        assertNull(cached("/article.html"));
        host.gcm(SENDER, tickle());
        host.gcm(SENDER, tickle());
        assertEquals(7, requestsFor("/article.html"));
    }

    @Test
    public void aPushCarriesAPolicyPatchAndContentInline() throws Exception {
        server.setPolicy(policy(1, item("/story.html", 1).put("download", "CDN_PROCESSING").put("key", "story").put("pi", 7)));
        host.gcm(SENDER, tickle());

        byte[] second = "the story, second version".getBytes(StandardCharsets.UTF_8);
        JSONObject patch = new JSONObject().put("v", 2).put("p", new JSONObject().put("f", 1).put("u", 2)
                .put("o", new JSONArray().put(new JSONObject().put("o", "X").put("p", new JSONArray().put("c").put("0").put("v")).put("v", 2))));
        byte[] payload = TornetroServer.payload(2, second, 1, "the story, first version".getBytes(StandardCharsets.UTF_8));
        Bundle push = new Bundle();
        push.putString("collapse_key", "do_not_collapse");
        push.putString("data", new JSONObject().put("prot", 2)
                .put("pol", "X" + Base64.encodeToString(patch.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP))
                .put("i", new JSONArray().put(new JSONObject().put("k", "story").put("pi", 7)
                        .put("p", "X" + Base64.encodeToString(payload, Base64.NO_WRAP))
                        .put("H", new JSONObject().put("T", "text/html").put("C", "max-age=600")))).toString());
        long contentRequests = requestsFor("/content/");
        host.gcm(SENDER, push);
        assertEquals("the story, second version", cached("/story.html"));
        assertEquals(contentRequests, requestsFor("/content/"));
    }

    @Test
    public void aRetryAndTheFeedViewPrefetchInThePushPeriodOnly() throws Exception {
        server.setPolicy(policy(1, item("/article.html", 1).put("rf", 1)).put("nG", System.currentTimeMillis() / 1000 - 60));
        host.gcm(SENDER, tickle());
        long policyRequests = requestsFor("/policy");
        long firstEnd = TornetroApi.getLastPrefetchEndTime();
        Thread.sleep(1100);
        // outside the push period the catalog is not validated, and a retry waits
        TornetroApi.reportFeedView();
        host.runStartedServices(net.tornetro.sdk.gcm.PrefetchIntentService.class);
        host.app.startService(new Intent("com.google.android.gms.gcm.ACTION_TASK_READY").setClass(host.app, PrefetchRetryInvokerService.class));
        host.runStartedServices(PrefetchRetryInvokerService.class);
        Thread.sleep(500);
        host.runStartedServices(net.tornetro.sdk.gcm.PrefetchIntentService.class);
        Thread.sleep(500);
        assertEquals(policyRequests, requestsFor("/policy"));
        assertEquals(firstEnd, TornetroApi.getLastPrefetchEndTime());

        server.setPolicy(policy(2, item("/article.html", 1).put("rf", 1)));
        host.gcm(SENDER, tickle());
        assertTrue(TornetroApi.getInGcmPeriod());
        Thread.sleep(1100);
        long lastEnd = TornetroApi.getLastPrefetchEndTime();
        TornetroApi.reportFeedView();
        host.runStartedServices(net.tornetro.sdk.gcm.PrefetchIntentService.class);
        Host.runUntil(() -> TornetroApi.getLastPrefetchEndTime() != lastEnd);
        assertEquals(policyRequests + 2, requestsFor("/policy"));
        assertEquals(1, requestsFor("/article.html"));

        // in the push period a retry prefetches
        Thread.sleep(1100);
        long validated = TornetroApi.getLastPrefetchEndTime();
        host.app.startService(new Intent("com.google.android.gms.gcm.ACTION_TASK_READY").setClass(host.app, PrefetchRetryInvokerService.class));
        host.runStartedServices(PrefetchRetryInvokerService.class);
        Host.runUntil(() -> shadowOf(host.app).peekNextStartedService() != null);
        host.runStartedServices(net.tornetro.sdk.gcm.PrefetchIntentService.class);
        Host.runUntil(() -> TornetroApi.getLastPrefetchEndTime() != validated);
        assertNotEquals(validated, TornetroApi.getLastPrefetchEndTime());
    }

    @Test
    public void withoutTheNetworkStatePermissionNoPrefetchStarts() throws Exception {
        server.setPolicy(policy(1, item("/article.html", 1)));
        TornetroApi.updatePermissions(new String[] {android.Manifest.permission.ACCESS_NETWORK_STATE},
                new int[] {android.content.pm.PackageManager.PERMISSION_DENIED});
        host.gcm(SENDER, tickle());
        assertEquals(4, TornetroApi.getLastPrefetchExitCode());
        assertEquals(0, requestsFor("/article.html"));
    }

    @Test
    public void theUserBeingPresentIsReported() throws Exception {
        host.app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        host.runStartedServices(UpdatePresentService.class);
        TornetroApi.transmit();
        host.runStartedServices(net.tornetro.sdk.network.TransmitReportsService.class);
        Host.runUntil(() -> server.reports.stream().anyMatch(report -> report.optString("type").equals("FETCH_USER_ACTIVITY")));
        assertTrue(server.reports.stream().anyMatch(report -> report.optString("type").equals("FETCH_USER_ACTIVITY")));
        assertFalse(server.reports.isEmpty());
    }
}
