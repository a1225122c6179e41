package app.main;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.prirerel.woorldssdk.PrirerelService;

import mobi.zallefen.ZalleFen;
import net.tornetro.sdk.api.ReporterMain;
import net.tornetro.sdk.api.SdkCore;
import net.tornetro.sdk.api.TornetroApi;
import net.tornetro.sdk.api.TornetroReporterApi;
import net.tornetro.sdk.config.DisableableGate;
import net.tornetro.sdk.fetch.CallbackRegistry;
import net.tornetro.sdk.gcm.GcmPrefetcher;
import net.tornetro.sdk.gcm.PrefetchIntentService;
import net.tornetro.sdk.prefetching.Prefetcher;
import net.tornetro.sdk.prefetching.UpdatePresentService;
import net.tornetro.sdk.utils.HttpUtil;
import net.tornetro.sdk.viewer.TornetroViewer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.OutbrainServer;
import standin.PrirerelServer;
import standin.TornetroServer;
import standin.VeldeBexTemplateServer;
import standin.VellazaLiveServer;
import standin.ZalleFenServer;

/**
 * The app's host for the start and the tests: runs the stand-in servers, points the app's settings at them, sets the
 * device (charging, on wifi, the publisher's hosts reached through the Tornetro stand-in), and does what Android does
 * and Robolectric does not: creates the Prirerel service, which MainActivity binds, and delivers GCM pushes.
 */
public final class Host {

    private static final ProxySelector NETWORK = ProxySelector.of(null);
    private static final Set<String> PUBLISHER_HOSTS = Set.of("news.publisher.example", "c.brightcove.com");

    public final Application app = RuntimeEnvironment.getApplication();
    private ProxySelector network = NETWORK;
    public final VellazaLiveServer vellaza = new VellazaLiveServer();
    public final VeldeBexTemplateServer veldeBex = new VeldeBexTemplateServer();
    public final PrirerelServer prirerel;
    public final ZalleFenServer zalleFen;
    public final OutbrainServer outbrain;
    public final TornetroServer tornetro = new TornetroServer();
    public final PrirerelService prirerelService;
    private final ServiceController<PrirerelService> prirerelServiceController;

    public Host() throws IOException, JSONException {
        this(true);
    }

    /** @param restartApp whether the app starts again, with its servers; without it a test starts what it needs */
    public Host(boolean restartApp) throws IOException, JSONException {
        String prirerelServer = app.getResources().getStringArray(R.array.prirerel_environments)[0].split("=", 2)[1];
        prirerel = new PrirerelServer(Uri.parse(prirerelServer).getPort(), metaData().getString("com.prirerel.ApiKey"));
        zalleFen = new ZalleFenServer(Uri.parse(metaData().getString("ZalleFen_ServerUrl")).getPort(), metaData().getString("ZalleFen_SdkKey"));
        outbrain = new OutbrainServer(new JSONObject(new String(app.getAssets().open("OBConfig.json").readAllBytes(), StandardCharsets.UTF_8)).getString("PartnerKey"));
        metaData().putString("OBSDK_ServerUrl", outbrain.url());
        metaData().putString("com.vellaza.ads.LiveServer", vellaza.host());
        metaData().putString("tv.veldebex.sdk.AdHtmlUrl", veldeBex.url("/v4/resources/adView.html"));
        metaData().putString("com.prirerel.CaptiveCheckUrl", prirerel.url("/generate_204"));
        metaData().putString("net.tornetro.ServiceMapUrl", tornetro.serviceMapUrl());
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // the device: charging, on wifi, with the app's normal permissions granted at install
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.RECEIVE_BOOT_COMPLETED,
                Manifest.permission.WAKE_LOCK, Manifest.permission.VIBRATE);
        // the network: the publisher's hosts are reached through the Tornetro stand-in
        ProxySelector.setDefault(network = new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return PUBLISHER_HOSTS.contains(uri.getHost())
                        ? List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", URI.create(tornetro.url("/")).getPort())))
                        : NETWORK.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });

        Intent start = new Intent(app, PrirerelService.class).putExtra("sdkKey", metaData().getString("com.prirerel.ApiKey"));
        prirerelServiceController = Robolectric.buildService(PrirerelService.class, start).create().startCommand(0, 1);
        prirerelService = prirerelServiceController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PrirerelService.class),
                prirerelService.onBind(start));

        // Robolectric creates the application, and so starts the app, before any test code can start the servers:
        // start it again now, as in a new process (Robolectric keeps the SDKs' static state from earlier tests)
        try {
            clearStatic(ZalleFen.class, "mManager");
            resetTornetro();
            shadowOf(app).clearStartedServices();
            if (restartApp) {
                app.onCreate();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Tornetro's static state, as in a new process (whose network has no Tornetro proxy). */
    public void resetTornetro() throws ReflectiveOperationException {
        ProxySelector.setDefault(network);
        clearStatic(SdkCore.class, "reporterComponent");
        clearStatic(DisableableGate.class, "disabled");
        clearStatic(ReporterMain.class, "component");
        clearStatic(TornetroApi.class, "main");
        clearStatic(TornetroReporterApi.class, "reporterMain");
        clearStatic(GcmPrefetcher.class, "instance");
        clearStatic(Prefetcher.class, "instance");
        clearStatic(PrefetchIntentService.class, "prefetchRequestFactory");
        clearStatic(UpdatePresentService.class, "api");
        clearStatic(UpdatePresentService.class, "reportQueue");
        clearStatic(UpdatePresentService.class, "clock");
        clearStatic(TornetroViewer.class, "isAnyTornetroViewerAlive");
        clearStatic(HttpUtil.class, "proxySelector");
        Field callbacks = CallbackRegistry.class.getDeclaredField("entriesByUrl");
        callbacks.setAccessible(true);
        ((Map<?, ?>) callbacks.get(null)).clear();
    }

    private static void clearStatic(Class<?> owner, String field) throws ReflectiveOperationException {
        Field value = owner.getDeclaredField(field);
        value.setAccessible(true);
        value.set(null, value.getType() == boolean.class ? (Object) false : null);
    }

    private Bundle metaData() {
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
    }

    /** The device's wifi radio: a scan that sees these access points. */
    public void wifiScan(ScanResult... accessPoints) {
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(accessPoints));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What Android does with the services the app started: creates and starts those of that class. */
    public void runStartedServices(Class<? extends Service> service) {
        List<Intent> started = shadowOf(app).getAllStartedServices();
        shadowOf(app).clearStartedServices();
        for (Intent intent : started) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(service.getName())) {
                Robolectric.buildService(service, intent).create().startCommand(0, 1);
            }
        }
    }

    /** A push message from the sender, as Play services hands it to the app's service that receives them. */
    @SuppressWarnings("unchecked")
    public void push(String from, Bundle message) throws ClassNotFoundException {
        Intent receive = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
        String receiver = app.getPackageManager().queryIntentServices(receive, 0).get(0).serviceInfo.name;
        Robolectric.buildService((Class<? extends Service>) Class.forName(receiver), receive.putExtras(message).putExtra("from", from))
                .create().startCommand(0, 1);
    }

    /** A GCM message to the app's receivers, from the sender, as Play services hands it; then the prefetch it starts. */
    public void gcm(String from, Bundle message) throws InterruptedException {
        long lastPrefetchEnd = TornetroApi.getLastPrefetchEndTime();
        app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtras(message).putExtra("from", from), null);
        shadowOf(Looper.getMainLooper()).idle();
        runStartedServices(PrefetchIntentService.class);
        runUntil(() -> TornetroApi.getLastPrefetchEndTime() != lastPrefetchEnd);
    }

    /** Runs the main looper, with the servers' answers coming in, until done or for 5 seconds at most. */
    public static void runUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public void stop() {
        ProxySelector.setDefault(NETWORK);
        prirerelServiceController.destroy();
        vellaza.stop();
        veldeBex.stop();
        prirerel.stop();
        zalleFen.stop();
        outbrain.stop();
        tornetro.stop();
    }
}
