package com.prirerel.woorldssdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;

import app.main.Host;
import app.main.MainActivity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.prirerel.woorldssdk.client.ExtendedData;
import com.prirerel.woorldssdk.client.PrirerelData;
import com.prirerel.woorldssdk.client.WifiData;
import com.prirerel.woorldssdk.server.AccessPointInfo;
import com.prirerel.woorldssdk.server.LoginInfo;
import com.prirerel.woorldssdk.server.LoginResponse;
import com.prirerel.woorldssdk.server.PrirerelClient;

import java.lang.reflect.Type;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class PrirerelTest {

    private static final ScanResult CAFE = ShadowScanResult.newInstance("Cafe", "aa:aa:aa:aa:aa:01", "[WPA2-PSK-CCMP]", -50, 2412);
    private static final ScanResult HOME = ShadowScanResult.newInstance("Home", "cc:cc:cc:cc:cc:01", "[ESS]", -60, 2437);
    private static final ScanResult FAINT = ShadowScanResult.newInstance("Far", "dd:dd:dd:dd:dd:01", "[WEP]", -120, 2462);

    private Host host;
    private Application app;
    private final List<PrirerelData> data = new ArrayList<>();
    private final List<ExtendedData> extendedData = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private boolean bound;

    private class Recorder implements PrirerelSDK.PrirerelExtendedEventsReceiver, PrirerelSDK.ServiceBoundReceiver {
        @Override public void prirerelDataUpdated(PrirerelData woorldData) { data.add(woorldData); }
        @Override public void prirerelExtendedDataUpdated(ExtendedData extended) { extendedData.add(extended); }
        @Override public void prirerelError(String errorString) { errors.add(errorString); }
        @Override public void serviceBound() { bound = true; }
    }

    @Before
    public void startHostAndLogIn() throws Exception {
        host = new Host();
        app = host.app;
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Host.runUntil(() -> host.prirerelService.getLoginResponse().sdksInfo != null);
    }

    @After
    public void stopHost() {
        host.stop();
    }

    private PrirerelSDK bind() throws InterruptedException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PrirerelSDK sdk = new PrirerelSDK(activity);
        sdk.registerPrirerelEvents(new Recorder());
        Host.runUntil(() -> bound);
        return sdk;
    }

    /** The bodies the stand-in server received at a path. */
    private List<JsonObject> received(String path) {
        return host.prirerel.requests.stream().filter(r -> r.startsWith(path + " "))
                .map(r -> JsonParser.parseString(r.substring(path.length() + 1)).getAsJsonObject())
                .collect(Collectors.toList());
    }

    private void runUntilReceived(String path, int count) throws InterruptedException {
        Host.runUntil(() -> host.prirerel.requests.stream().filter(r -> r.startsWith(path + " ")).count() >= count);
    }

    /** The service the app started last with that class, if any (the app starts other SDKs' services too). */
    private Intent startedService(Class<?> service) {
        Intent found = null;
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(service.getName())) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void mainActivityStartsAndBindsTheServiceWhichLoggedInWithTheManifestKey() throws Exception {
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        runUntilReceived("/api/app_state_change", 1);

        Intent started = startedService(PrirerelService.class);
        assertEquals("app-main-key", started.getStringExtra("sdkKey"));
        JsonObject identity = received("/api/device_login").get(0).getAsJsonObject("data")
                .getAsJsonArray("sdk_identities").get(0).getAsJsonObject();
        assertEquals("app-main-key", identity.get("sdkKey").getAsString());
        assertEquals("17", identity.get("sdk_version").getAsString());
        JsonObject open = received("/api/app_state_change").get(0).getAsJsonObject("data");
        assertEquals("open", open.get("app_state").getAsString());
        assertEquals(MainActivity.class.getName(), open.getAsJsonObject("custom_data").get("className").getAsString());
        assertFalse(PrirerelSDK.isServiceStopped(app));

        activity.pause().stop().destroy();
        runUntilReceived("/api/app_state_change", 2);
        assertEquals("close", received("/api/app_state_change").get(1).getAsJsonObject("data").get("app_state").getAsString());
    }

    @Test
    public void bootRestartsTheServiceUnlessTheAppStoppedIt() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = startedService(PrirerelService.class);
        assertEquals("app-main-key", started.getStringExtra("sdkKey"));

        PrirerelSDK sdk = bind();
        shadowOf(app).clearStartedServices();
        sdk.stopService();
        assertTrue(shadowOf(host.prirerelService).isStoppedBySelf());
        assertTrue(PrirerelSDK.isServiceStopped(app));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(startedService(PrirerelService.class));
    }

    @Test
    public void withoutAKeyInTheManifestNothingIsStarted() {
        Bundle metaData = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        String key = metaData.getString("com.prirerel.ApiKey");
        metaData.remove("com.prirerel.ApiKey");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(app).clearStartedServices();

        new PrirerelSDK(activity).destroy();
        PrirerelSDK.startService(app);
        assertNull(startedService(PrirerelService.class));
        metaData.putString("com.prirerel.ApiKey", key);
    }

    @Test
    public void aScanSendsAFindWhoseWoorldsReachTheAppOncePerFindDelay() throws Exception {
        bind();
        host.wifiScan(CAFE, HOME, FAINT);
        Host.runUntil(() -> !data.isEmpty());

        List<String> sent = new ArrayList<>();
        received("/api/find").get(0).getAsJsonArray("wifiNodes").forEach(n -> sent.add(n.getAsJsonObject().get("bssid").getAsString()));
        assertEquals(Arrays.asList(CAFE.BSSID, HOME.BSSID), sent); // the faint one is under the weak threshold
        assertEquals(AccessPointInfo.ENCRYPTION_TYPE_NONE, // HOME's is an open network
                received("/api/find").get(0).getAsJsonArray("wifiNodes").get(1).getAsJsonObject().get("encryption").getAsInt());
        assertEquals("Cafe", data.get(0).serverData.wifiWorlds.get(0).displayName);
        assertEquals(17L, data.get(0).pluginVersion);
        assertEquals(2, extendedData.get(0).wifiData.seenAccessPoints.size());

        host.wifiScan(HOME);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        host.wifiScan(CAFE);
        Thread.sleep(300);
        assertEquals(1, received("/api/find").size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        host.wifiScan(HOME);
        runUntilReceived("/api/find", 2);
        assertEquals(2, received("/api/find").size());
    }

    @Test
    public void wifiFiltersSkipWhatAddsNothingToTheLastFind() {
        PrirerelService service = host.prirerelService;
        service.getLoginResponse().access_point_cache_size = 10;
        WifiData cafe = wifi(null, ap("aa:01", -50), ap("aa:02", -90));

        PrirerelWifiController controller = controller(service);
        assertSame(cafe, controller.filterWifiData(cafe)); // no find yet
        controller.setLastWifiData(cafe);
        assertNull(controller.filterWifiData(wifi(null, ap("aa:01", -55), ap("bb:01", -95)))); // the same strong APs
        WifiData moved = wifi(null, ap("bb:01", -40));
        assertSame(moved, controller.filterWifiData(moved));

        controller.setLastWifiData(wifi(ap("aa:01", -50)));
        assertNull(controller.filterWifiData(wifi(ap("aa:01", -60), ap("bb:01", -40)))); // still connected to it
        WifiData reconnected = wifi(ap("bb:01", -40));
        assertSame(reconnected, controller.filterWifiData(reconnected));

        controller = controller(service);
        controller.setLastWifiData(wifi(null, ap("cc:01", -50)));
        controller.setInWoorldBssid("aa:01");
        assertNull(controller.filterWifiData(wifi(null, ap("aa:01", -50), ap("bb:01", -60)))); // strongest is the woorld's
        service.getLoginResponse().strongest_ap_inwoorld_filter = false;
        WifiData same = wifi(null, ap("aa:01", -50), ap("bb:01", -60));
        assertSame(same, controller.filterWifiData(same));

        service.getLoginResponse().strong_aps_same_filter = false;
        controller = controller(service);
        controller.setLastWifiData(wifi(null, ap("cc:01", -90)));
        controller.setInWoorldBssid("cc:01");
        WifiData weak = wifi(null, ap("dd:01", -95));
        assertSame(weak, controller.filterWifiData(weak)); // not yet in the cache
        assertNull(controller.filterWifiData(wifi(null, ap("dd:01", -96)))); // weak and cached
        controller.destroy();
    }

    private static PrirerelWifiController controller(PrirerelService service) {
        return new PrirerelWifiController(service) {
            @Override
            public void onWifiDataUpdate(WifiData wifiData) {
            }
        };
    }

    private static AccessPointInfo ap(String bssid, int powerLevel) {
        AccessPointInfo ap = new AccessPointInfo();
        ap.bssid = bssid;
        ap.powerLevel = powerLevel;
        return ap;
    }

    private static WifiData wifi(AccessPointInfo connected, AccessPointInfo... seen) {
        WifiData wifiData = new WifiData();
        wifiData.connectedAccessPoint = connected;
        wifiData.seenAccessPoints = new ArrayList<>(Arrays.asList(seen));
        return wifiData;
    }

    @Test
    public void networkLocationGoesIntoTheNextFindAndTheExtendedData() throws Exception {
        PrirerelSDK sdk = bind();
        host.wifiScan(CAFE);
        runUntilReceived("/api/find", 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));

        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(32.8);
        here.setLongitude(34.99);
        here.setAccuracy(40);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        runUntilReceived("/api/find", 2);

        JsonObject location = received("/api/find").get(1).getAsJsonObject("networkInfo").getAsJsonObject("networkLocation");
        assertEquals(32.8, location.get("latitude").getAsDouble(), 0);
        assertEquals(34.99, location.get("longitude").getAsDouble(), 0);
        assertEquals(32.8, sdk.getPrirerelExtendedInfo().locationData.networkLocation.latitude, 0);
    }

    @Test
    public void connectingToACaptivePortalReportsItsPages() throws Exception {
        Intent connected = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
                .putExtra(WifiManager.EXTRA_BSSID, "aa:aa:aa:aa:aa:01");
        app.sendBroadcast(connected);
        runUntilReceived("/generate_204", 1);
        Thread.sleep(300);
        host.prirerel.captivePortal = true;
        app.sendBroadcast(connected);
        runUntilReceived("/api/ap_report", 1);

        assertEquals(1, received("/api/ap_report").size());
        JsonObject report = received("/api/ap_report").get(0).getAsJsonObject("data");
        assertEquals("aa:aa:aa:aa:aa:01", report.get("bssid").getAsString());
        JsonObject hop = report.getAsJsonArray("captive_data").get(0).getAsJsonObject();
        assertEquals(host.prirerel.url("/portal"), hop.get("url").getAsString());
        assertEquals("200", hop.get("response_code").getAsString());
        assertEquals("<html><script>window.location = \"" + host.prirerel.url("/login") + "\";</script><body>Sign in to the wifi</body></html>",
                new String(android.util.Base64.decode(hop.get("body").getAsString(), android.util.Base64.DEFAULT)));
        assertEquals(host.prirerel.url("/login"), // where the page's script sends the browser
                report.getAsJsonArray("captive_data").get(1).getAsJsonObject().get("url").getAsString());
    }

    @Test
    public void withTheScreenOffWifiIsTurnedOnForAScanAndBackOff() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setIsScanAlwaysAvailable(false);
        wifi.setWifiEnabled(false);

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(14));
        assertFalse(wifi.isWifiEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1)); // the login's wifi_open_conf: 15 minutes
        assertTrue(wifi.isWifiEnabled());
        radioStateChanged();
        host.wifiScan(CAFE);
        assertFalse(wifi.isWifiEnabled());
        radioStateChanged();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        assertTrue(wifi.isWifiEnabled());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the screen is on: wifi as it was
        assertFalse(wifi.isWifiEnabled());

        PrirerelWifiController destroyed = controller(host.prirerelService);
        destroyed.setWifiOnInterval(1);
        destroyed.registerCustomWifiReceivers();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        destroyed.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertFalse(wifi.isWifiEnabled()); // a destroyed controller turns nothing on
    }

    /** What the wifi radio broadcasts after it is switched. */
    private void radioStateChanged() {
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void trackIsQueuedUntilBoundAndItsAnswerKeepsTheCampaignAndSegments() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PrirerelSDK sdk = new PrirerelSDK(activity);
        HashMap<String, Object> purchase = new HashMap<>();
        purchase.put("item", "latte");
        sdk.track("purchase", purchase);
        runUntilReceived("/api/track", 1);

        JsonObject event = received("/api/track").get(0).getAsJsonArray("data").get(0).getAsJsonObject();
        assertEquals("purchase", event.get("name").getAsString());
        assertEquals("latte", event.getAsJsonObject("data").get("item").getAsString());
        assertEquals("app-main-key", event.get("sdk_key").getAsString());
        Host.runUntil(() -> host.prirerelService.getCampaign().equals("camp1"));

        assertEquals("camp1", sdk.getCampaign());
        assertEquals("Coffee lovers", sdk.getSegmentations("camp1").get(0).name);
        sdk.trackClick("camp1");
        runUntilReceived("/api/campaign_track", 3);
        List<String> actions = new ArrayList<>();
        for (JsonObject track : received("/api/campaign_track")) {
            JsonObject campaignEvent = track.getAsJsonArray("data").get(0).getAsJsonObject();
            assertEquals("camp1", campaignEvent.get("campaign_id").getAsString());
            actions.add(campaignEvent.get("action").getAsString());
        }
        assertEquals(Arrays.asList("campaign", "segment", "click"), actions);
    }

    @Test
    public void identifyLogsInAgainAndCustomDataIsSentUnderItsNamespace() throws Exception {
        PrirerelSDK sdk = bind();
        sdk.identify("user-7");
        HashMap<String, Object> favourite = new HashMap<>();
        favourite.put("drink", "tea");
        sdk.setCustomData("menu", "favourite", favourite);
        runUntilReceived("/api/set_sdk_custom_data", 1);
        runUntilReceived("/api/device_login", 2);

        assertEquals("user-7", received("/api/device_login").get(1).getAsJsonObject("data")
                .getAsJsonArray("sdk_identities").get(0).getAsJsonObject().get("userId").getAsString());
        JsonObject custom = received("/api/set_sdk_custom_data").get(0).getAsJsonObject("data");
        assertEquals("menu", custom.get("domain_id").getAsString());
        assertEquals("favourite", custom.get("subdomain_id").getAsString());
        assertEquals("tea", custom.getAsJsonObject("custom_data").get("drink").getAsString());
    }

    @Test
    public void environmentsNotificationsAndTheLogAreTheAppsToSet() throws Exception {
        PrirerelSDK sdk = bind();
        assertEquals(Collections.singletonList("local"), Arrays.asList(sdk.getEnvironments()));
        sdk.setEnvironment("staging");
        assertEquals(Collections.singletonList("Unknown environment: staging"), errors);
        sdk.setEnvironment("local");
        runUntilReceived("/api/device_login", 2);

        sdk.setNotification(true);
        assertTrue(sdk.getPrirerelExtendedInfo().notificationEnabled);
        sdk.enableLog();
        sdk.track("visit", new HashMap<>());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Host.runUntil(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Welcome to the Cafe", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A free refill today", shown.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals("http://cafe.example/refill", tap.getDataString());

        sdk.sendLog();
        runUntilReceived("/api/track", 2);
        JsonObject log = received("/api/track").get(1).getAsJsonArray("data").get(0).getAsJsonObject();
        assertEquals("log", log.get("name").getAsString());
        assertTrue(log.getAsJsonObject("data").get("log").getAsString().contains("Track visit"));
    }

    @Test
    public void theServerClientParsesAnswersAndReportsRefusalsAndUnreachableServers() throws Exception {
        List<String> outcomes = new ArrayList<>();
        PrirerelClient.Callback<LoginResponse> callback = new PrirerelClient.Callback<LoginResponse>() {
            @Override public void success(LoginResponse answer, PrirerelClient.Response response) {
                outcomes.add(response.getStatus() + " " + answer.sdksInfo.get(0).key + " " + answer.wifi_strong_threshold);
            }
            @Override public void failure(PrirerelClient.Error error) { outcomes.add(error.getMessage()); }
            @Override public Type getType() { return LoginResponse.class; }
        };

        // one at a time: the answers come back on their own threads, in any order
        new PrirerelClient(host.prirerel.url(""), app).login(login("app-main-key"), callback);
        Host.runUntil(() -> outcomes.size() == 1);
        new PrirerelClient(host.prirerel.url(""), app).login(login("someone-else"), callback);
        Host.runUntil(() -> outcomes.size() == 2);
        new PrirerelClient("http://127.0.0.1:1", app).login(login("app-main-key"), callback);
        Host.runUntil(() -> outcomes.size() == 3);
        new PrirerelClient(host.prirerel.url(""), app).login(login("app-main-key"), new PrirerelClient.Callback<LoginResponse>() {
            @Override public void success(LoginResponse answer, PrirerelClient.Response response) { outcomes.add("parsed"); }
            @Override public void failure(PrirerelClient.Error error) { outcomes.add(error.getMessage()); }
            @Override public Type getType() { return String[].class; } // the login's answer is no list
        });
        Host.runUntil(() -> outcomes.size() == 4);

        assertEquals("200 app-main-key -70", outcomes.get(0));
        assertEquals("server returned 400", outcomes.get(1));
        assertTrue(outcomes.get(2).startsWith("io exception"));
        assertTrue(outcomes.get(3).startsWith("parse exception"));
    }

    private static LoginInfo login(String sdkKey) {
        LoginInfo.SdkIdentity identity = new LoginInfo.SdkIdentity();
        identity.sdkKey = sdkKey;
        LoginInfo loginInfo = new LoginInfo();
        loginInfo.data = new LoginInfo.Data();
        loginInfo.data.sdk_identities = Collections.singletonList(identity);
        return loginInfo;
    }
}
