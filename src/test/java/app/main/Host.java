package app.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.prirerel.woorldssdk.PrirerelService;

import mobi.zallefen.ZalleFen;
import net.tornetro.sdk.api.SdkCore;
import net.tornetro.sdk.config.DisableableGate;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.OutbrainServer;
import standin.PrirerelServer;
import standin.TornetroServer;
import standin.VeldeBexTemplateServer;
import standin.VellazaLiveServer;
import standin.ZalleFenServer;

/**
 * The app's host for the start and the tests: runs the stand-in servers, points the app's settings at them, and
 * does what Android does and Robolectric does not: creates the Prirerel service, which MainActivity binds.
 */
public final class Host {

    public final Application app = RuntimeEnvironment.getApplication();
    public final VellazaLiveServer vellaza = new VellazaLiveServer();
    public final VeldeBexTemplateServer veldeBex = new VeldeBexTemplateServer();
    public final PrirerelServer prirerel;
    public final ZalleFenServer zalleFen;
    public final OutbrainServer outbrain;
    public final TornetroServer tornetro = new TornetroServer();
    public final PrirerelService prirerelService;
    private final ServiceController<PrirerelService> prirerelServiceController;

    public Host() throws IOException, JSONException {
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

        Intent start = new Intent(app, PrirerelService.class).putExtra("sdkKey", metaData().getString("com.prirerel.ApiKey"));
        prirerelServiceController = Robolectric.buildService(PrirerelService.class, start).create().startCommand(0, 1);
        prirerelService = prirerelServiceController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PrirerelService.class),
                prirerelService.onBind(start));

        // Robolectric creates the application, and so starts the app, before any test code can start the servers:
        // start it again now, as in a new process (Robolectric keeps the SDKs' static state from earlier tests)
        try {
            clearStatic(ZalleFen.class, "mManager");
            clearStatic(SdkCore.class, "reporterComponent");
            clearStatic(DisableableGate.class, "disabled");
            shadowOf(app).clearStartedServices();
            app.onCreate();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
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
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(service.getName())) {
                Robolectric.buildService(service, intent).create().startCommand(0, 1);
            }
        }
        shadowOf(app).clearStartedServices();
    }

    /** A push message from the sender, as Play services hands it to the app's service that receives them. */
    @SuppressWarnings("unchecked")
    public void push(String from, Bundle message) throws ClassNotFoundException {
        Intent receive = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
        String receiver = app.getPackageManager().queryIntentServices(receive, 0).get(0).serviceInfo.name;
        Robolectric.buildService((Class<? extends Service>) Class.forName(receiver), receive.putExtras(message).putExtra("from", from))
                .create().startCommand(0, 1);
    }

    /** Runs the main looper, with the servers' answers coming in, until done or for 5 seconds at most. */
    public static void runUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public void stop() {
        prirerelServiceController.destroy();
        vellaza.stop();
        veldeBex.stop();
        prirerel.stop();
        zalleFen.stop();
        outbrain.stop();
        tornetro.stop();
    }
}
