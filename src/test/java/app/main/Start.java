package app.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.vellaza.ads.VellazaUtils;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWebView;

import im.spot.sdk.SpotImView;
import mobi.zallefen.gcm.PARegistrationIntentService;
import mobi.zallefen.utils.PADeviceUtils;
import mobi.zallefen.utils.PAGeneralUtils;
import net.tornetro.sdk.api.TornetroApi;
import net.tornetro.sdk.fetch.CacheMode;
import net.tornetro.sdk.viewer.TornetroViewer;
import standin.ZalleFenServer;

/**
 * The app's start on Robolectric, its host here: `mvn -q test -Dtest=Start -Drobolectric.logging=stdout`.
 * Robolectric creates MainApplication from the manifest (the SDKs' starts), MainActivity goes through create, start
 * and resume, the main looper runs for a bounded time, and what the SDKs did is printed. Robolectric runs no
 * JavaScript and there is no store, wifi radio or Play services: the start plays their parts.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    private static final Duration RUN_FOR = Duration.ofSeconds(3);

    @Test
    public void run() throws Exception {
        Host host = new Host();
        // the Tornetro server holds the publisher's front page and a catalog of two of its pages
        host.tornetro.page("/index.html", "text/html", "max-age=600", "<html>front page</html>".getBytes(StandardCharsets.UTF_8));
        host.tornetro.page("/bridge.html", "text/html", "max-age=600", "<html>the bridge opens</html>".getBytes(StandardCharsets.UTF_8));
        host.tornetro.setPolicy(new JSONObject().put("v", 1).put("c", new JSONArray()
                .put(new JSONObject().put("u", "http://news.publisher.example/index.html").put("v", 1))
                .put(new JSONObject().put("u", "http://news.publisher.example/bridge.html").put("v", 1))));
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        ViewGroup content = (ViewGroup) ((ViewGroup) activity.get().findViewById(android.R.id.content)).getChildAt(0);
        SpotImView spotImView = (SpotImView) content.getChildAt(1);
        WebView veldeBexPage = (WebView) ((ViewGroup) content.getChildAt(2)).getChildAt(0);
        System.out.println("Spot.IM view loaded: " + shadowOf(spotImView).getLastLoadedUrl());

        // the Spot.IM page tells the app it is ready
        Object spotPage = shadowOf(spotImView).getJavascriptInterface("SPOTIM_MOBILE");
        Method hostApiReady = spotPage.getClass().getMethod("hostApiReady");
        hostApiReady.setAccessible(true);
        hostApiReady.invoke(spotPage);
        // the store tells the app where it was installed from
        host.app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source=start&vellaza_uid=start-campaign"));
        runMainLooper();

        ShadowWebView.LoadDataWithBaseURL veldeBexLoaded = shadowOf(veldeBexPage).getLastLoadDataWithBaseURL();
        System.out.println("Veldebex ad page loaded from the stand-in's template, base " + veldeBexLoaded.baseUrl
                + ", ad URL filled in: " + veldeBexLoaded.data.contains(host.app.getString(R.string.veldebex_ad_url)));
        // the Veldebex page has loaded, and answers the start the app asked for
        shadowOf(veldeBexPage).getWebViewClient().shouldOverrideUrlLoading(veldeBexPage, "justc://PageLoaded");
        System.out.println("Veldebex page asked: " + shadowOf(veldeBexPage).getLastLoadedUrl());
        shadowOf(veldeBexPage).getWebViewClient().shouldOverrideUrlLoading(veldeBexPage, "justc://AdStarted");
        shadowOf(veldeBexPage).getWebViewClient().shouldOverrideUrlLoading(veldeBexPage, "justc://AdImpression");
        // the wifi radio sees the Cafe's access point and a stranger's
        host.wifiScan(ShadowScanResult.newInstance("Cafe", "aa:aa:aa:aa:aa:01", "[WPA2-PSK-CCMP]", -50, 2412),
                ShadowScanResult.newInstance("Home", "cc:cc:cc:cc:cc:01", "[WPA2-PSK-CCMP]", -80, 2437));
        runMainLooper();
        // Play services gives the app its push token, then hands it a push of ZalleFen's campaign
        host.runStartedServices(PARegistrationIntentService.class);
        Bundle push = new Bundle();
        push.putString("title", "News");
        push.putString("message", "The bridge opens today");
        push.putString("pa", "{\"type\":\"campaign\",\"campaign_id\":\"camp1\",\"notification_id\":\"start-1\",\"url\":\"http://news.example/1\"}");
        host.push(PAGeneralUtils.getSenderId(host.app).replace("pa:", ""), push);
        runMainLooper();

        // the Tornetro server pushes a policy tickle, and the prefetch it starts fills the cache
        Bundle tickle = new Bundle();
        tickle.putString("collapse_key", "policy_tickle_1");
        host.gcm("YOUR_GCM_SENDER_ID", tickle);
        TornetroViewer viewer = (TornetroViewer) content.getChildAt(3);
        System.out.println("Tornetro viewer shows: " + shadowOf((WebView) viewer.getChildAt(0)).getLastLoadedUrl());
        System.out.println("Tornetro prefetch ended with exit code " + TornetroApi.getLastPrefetchExitCode()
                + "; cached: " + new String(TornetroApi.fetchUrl("http://news.publisher.example/bridge.html", new HashMap<>(),
                CacheMode.CACHE_ONLY).getDataAndCloseStream(), StandardCharsets.UTF_8));
        System.out.println("Tornetro server stand-in received: " + host.tornetro.requests);
        System.out.println("Tornetro device registrations: " + host.tornetro.registrations);

        WebView banner = activity.get().findViewById(VellazaUtils.WEBVIEW_ID);
        System.out.println("Vellaza cookie on .vellaza.com: " + CookieManager.getInstance().getCookie(".vellaza.com"));
        System.out.println("Vellaza banner loaded: " + shadowOf(banner).getLastLoadedUrl());
        System.out.println("Vellaza live server stand-in received: " + host.vellaza.requests);
        System.out.println("Spot.IM view after the page was ready: " + shadowOf(spotImView).getLastLoadedUrl());
        System.out.println("Prirerel server stand-in received:");
        for (String request : host.prirerel.requests) {
            System.out.println("  " + request);
        }

        ZalleFenServer.Device device = host.zalleFen.devices.get(PADeviceUtils.getDeviceId(host.app));
        System.out.println("ZalleFen server stand-in: device registered " + device.registered + ", push token " + device.pushToken);
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification shown : shadowOf(notifications).getAllNotifications()) {
            System.out.println("Notification shown: " + shown.extras.getString(Notification.EXTRA_TITLE) + " / "
                    + shown.extras.getString(Notification.EXTRA_TEXT) + ", views "
                    + host.app.getResources().getResourceEntryName(shown.contentView.getLayoutId()) + " and "
                    + host.app.getResources().getResourceEntryName(shown.bigContentView.getLayoutId()));
        }

        activity.pause().stop().destroy();
        System.out.println("Veldebex page asked on pause and destroy: " + shadowOf(veldeBexPage).getLastLoadedUrl());
        host.stop();
    }

    private static void runMainLooper() throws InterruptedException {
        for (long end = System.currentTimeMillis() + RUN_FOR.toMillis() / 2; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }
}
