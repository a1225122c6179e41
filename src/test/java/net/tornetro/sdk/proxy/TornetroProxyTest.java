package net.tornetro.sdk.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.main.Host;
import app.main.MainActivity;
import app.main.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;

import net.tornetro.sdk.api.TornetroApi;
import net.tornetro.sdk.api.TornetroConfig;
import net.tornetro.sdk.api.TornetroResponseStream;
import net.tornetro.sdk.fetch.CacheMode;
import net.tornetro.sdk.viewer.TornetroViewer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.TornetroServer;

/** The local proxy, the WebView interception, the viewer the app shows and the entry modifiers. */
@RunWith(RobolectricTestRunner.class)
public class TornetroProxyTest {

    private static final String SITE = "http://news.publisher.example";
    private static final String HLS = "http://c.brightcove.com/services/mobile/streaming/index/";

    private Host host;
    private TornetroServer server;

    @Before
    public void startHost() throws Exception {
        host = new Host();
        server = host.tornetro;
        server.page("/index.html", "text/html", "max-age=600", "<html>front page</html>".getBytes(StandardCharsets.UTF_8));
        server.page("/clip.m4v", "video/mp4", "max-age=600", "moving pictures".getBytes(StandardCharsets.UTF_8));
        server.page("/photo.jpg", "image/jpeg", "max-age=600", new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        server.page("/services/mobile/streaming/index/master.m3u8", "application/vnd.apple.mpegurl", "max-age=600",
                ("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=200000,PROGRAM-ID=1\n" + HLS + "low.m3u8\n").getBytes(StandardCharsets.UTF_8));
        StringBuilder low = new StringBuilder("#EXTM3U\n#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-TARGETDURATION:10\n");
        for (int segment = 0; segment < 6; segment++) {
            low.append("#EXTINF:10,\nseg").append(segment).append(".ts\n");
            server.page("/services/mobile/streaming/index/seg" + segment + ".ts", "video/mp2t", "max-age=600",
                    ("segment " + segment).getBytes(StandardCharsets.UTF_8));
        }
        server.page("/services/mobile/streaming/index/low.m3u8", "application/vnd.apple.mpegurl", "max-age=600",
                low.toString().getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void stopHost() {
        host.stop();
    }

    private void prefetch(String... urls) throws Exception {
        JSONArray catalog = new JSONArray();
        for (String url : urls) {
            catalog.put(new JSONObject().put("u", url).put("v", 1));
        }
        server.setPolicy(new JSONObject().put("v", 1).put("nG", System.currentTimeMillis() / 1000 + 3600).put("c", catalog));
        Bundle tickle = new Bundle();
        tickle.putString("collapse_key", "policy_tickle_1");
        host.gcm("YOUR_GCM_SENDER_ID", tickle);
    }

    private static String get(String url, Proxy proxy) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) (proxy == null ? new URL(url).openConnection() : new URL(url).openConnection(proxy));
        if (connection.getResponseCode() >= 400) {
            return String.valueOf(connection.getResponseCode());
        }
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String cached(String url) {
        TornetroResponseStream cached = TornetroApi.fetchUrl(url, new HashMap<>(), CacheMode.CACHE_ONLY);
        return cached == null ? null : new String(cached.getDataAndCloseStream(), StandardCharsets.UTF_8);
    }

    private long requestsFor(String path) {
        return server.requests.stream().filter(request -> request.startsWith("GET " + path)).count();
    }

    @Test
    public void theProxyAnswersCachedUrlsFromTheCacheAndTheRestFromTheNetwork() throws Exception {
        prefetch(SITE + "/index.html", SITE + "/clip.m4v");
        String proxied = TornetroApi.tenserifyUrl(SITE + "/clip.m4v");
        assertTrue(proxied, proxied.matches("http://127\\.0\\.0\\.1:\\d+/" + SITE + "/clip\\.m4v"));
        assertEquals(SITE + "/index.html", TornetroApi.tenserifyUrl(SITE + "/index.html"));
        assertEquals("moving pictures", get(proxied, Proxy.NO_PROXY));
        // the app's own connections to what is cached go through the proxy
        assertEquals("<html>front page</html>", get(SITE + "/index.html", null));
        assertEquals(1, requestsFor("/clip.m4v"));
        assertEquals(1, requestsFor("/index.html"));

        String proxy = proxied.substring(0, proxied.indexOf('/', "http://".length()) + 1);
        assertEquals("segment 5", get(proxy + HLS + "seg5.ts", Proxy.NO_PROXY));
        assertEquals(1, requestsFor("/services/mobile/streaming/index/seg5.ts"));
        assertEquals("400", get(proxy + "no-such-url", Proxy.NO_PROXY));
    }

    @Test
    public void aTenserifiedWebViewIsAnsweredFromTheCacheAndTheRestGoesToTheHostsClient() throws Exception {
        prefetch(SITE + "/index.html");
        WebView webView = new WebView(host.app);
        WebResourceResponse hostResponse = new WebResourceResponse("text/plain", "UTF-8", null);
        List<String> hostSaw = new java.util.ArrayList<>();
        TornetroApi.tenserifyWebview(webView, new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                hostSaw.add(url);
                return hostResponse;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                hostSaw.add("finished " + url);
            }
        });
        WebViewClient client = shadowOf(webView).getWebViewClient();
        WebResourceResponse cached = client.shouldInterceptRequest(webView, SITE + "/index.html");
        assertEquals("text/html", cached.getMimeType());
        assertEquals("<html>front page</html>", new String(cached.getData().readAllBytes(), StandardCharsets.UTF_8));
        assertEquals(hostResponse, client.shouldInterceptRequest(webView, SITE + "/other.html"));
        client.onPageStarted(webView, SITE + "/index.html", null);
        client.onPageFinished(webView, SITE + "/index.html");
        assertEquals(List.of(SITE + "/other.html", "finished " + SITE + "/index.html"), hostSaw);
    }

    @Test
    public void theAppsViewerShowsThePageWithTheAppsSettingsOnEveryTab() throws Exception {
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        ViewGroup content = (ViewGroup) ((ViewGroup) activity.get().findViewById(android.R.id.content)).getChildAt(0);
        TornetroViewer viewer = (TornetroViewer) content.getChildAt(3);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        WebView shown = (WebView) viewer.getChildAt(0);
        assertEquals(host.app.getString(R.string.tornetro_viewer_url), shadowOf(shown).getLastLoadedUrl());
        assertTrue(shown.getSettings().getJavaScriptEnabled());

        // the viewer's settings reach every tab's WebView
        WebSettings settings = viewer.getSettings();
        settings.setBuiltInZoomControls(true);
        settings.setTextZoom(150);
        assertTrue(shown.getSettings().getBuiltInZoomControls());
        assertEquals(150, shown.getSettings().getTextZoom());
        for (int tab = 0; tab < TornetroApi.getWebViewTabKeeper().getTabsCount(); tab++) {
            assertTrue(settingsOfTab(tab).getBuiltInZoomControls());
        }
        activity.pause().resume().pause().stop().destroy();
        assertEquals(0, viewer.getChildCount());

        // switched off, the viewer shows a plain WebView with the same settings
        TornetroApi.initDisabled(host.app, new TornetroConfig().setSettingsModifier(webSettings -> webSettings.setJavaScriptEnabled(true)));
        TornetroViewer plain = new TornetroViewer(host.app);
        plain.init(new WebViewClient(), null);
        plain.loadUrl(SITE + "/index.html");
        WebView fallback = (WebView) plain.getChildAt(0);
        assertEquals(SITE + "/index.html", shadowOf(fallback).getLastLoadedUrl());
        assertTrue(fallback.getSettings().getJavaScriptEnabled());
        plain.destroy();
    }

    private static WebSettings settingsOfTab(int tab) throws ReflectiveOperationException {
        java.lang.reflect.Field tabs = net.tornetro.sdk.viewer.ViewerTabKeeper.class.getDeclaredField("tabs");
        tabs.setAccessible(true);
        Object data = ((java.util.Collection<?>) tabs.get(TornetroApi.getWebViewTabKeeper())).toArray()[tab];
        return ((WebView) data.getClass().getField("webView").get(data)).getSettings();
    }

    @Test
    public void anHlsPlaylistAndItsFirstSegmentsArePrecachedAndServedThroughTheProxy() throws Exception {
        prefetch(HLS + "master.m3u8");
        for (int segment = 0; segment < 4; segment++) {
            assertEquals("segment " + segment, cached(HLS + "seg" + segment + ".ts"));
        }
        assertNull(cached(HLS + "seg4.ts"));
        String master = cached(HLS + "master.m3u8");
        assertTrue(master, master.matches("(?s).*\nhttp://127\\.0\\.0\\.1:\\d+/" + HLS + "low\\.m3u8\n"));
        String low = master.substring(master.indexOf("http://127.0.0.1")).trim();
        long requests = server.requests.size();
        assertTrue(get(low, Proxy.NO_PROXY).contains("seg0.ts"));
        assertEquals(requests, server.requests.size());
    }

    @Test
    public void cachedJpegsAreWatermarkedWhenTheAppAsksForIt() throws Exception {
        prefetch(SITE + "/photo.jpg");
        byte[] plain = TornetroApi.fetchUrl(SITE + "/photo.jpg", new HashMap<>(), CacheMode.CACHE_ONLY).getDataAndCloseStream();
        assertEquals(4, plain.length);

        host.resetTornetro();
        TornetroApi.init(host.app, new TornetroConfig().enableImageWatermark(true));
        net.tornetro.sdk.api.ReporterMain.getComponent().getReporterMain().ensureInitialized();
        byte[] marked = TornetroApi.fetchUrl(SITE + "/photo.jpg", new HashMap<>(), CacheMode.CACHE_ONLY).getDataAndCloseStream();
        assertNotEquals(4, marked.length);
        assertEquals(0xFE, marked[3] & 0xFF);
        assertTrue(new String(marked, StandardCharsets.ISO_8859_1).contains("tornetro a1b2c3d4e5f60718"));
    }
}
