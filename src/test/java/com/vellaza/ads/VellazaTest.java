package com.vellaza.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import app.main.MainActivity;
import app.main.Host;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.VellazaLiveServer;

@RunWith(RobolectricTestRunner.class)
public class VellazaTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;
    private VellazaLiveServer live;

    @Before
    public void startHost() throws Exception {
        host = new Host();
        live = host.vellaza;
    }

    @After
    public void stopHost() {
        host.stop();
    }

    @Test
    public void startSetsTheDeviceCookie() {
        VellazaSDK.bReady = false; // a new process: Robolectric keeps static fields from earlier tests
        VellazaCookieStorage._self = null;
        app.onCreate();

        assertTrue(VellazaSDK.isReady());
        assertEquals("udi=UNKNOWN_ANDROID", CookieManager.getInstance().getCookie(".vellaza.com"));
    }

    @Test
    public void mainActivityLoadsTheBannerAndOpensLinksOutside() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(VellazaUtils.WEBVIEW_ID);

        assertEquals("https://" + live.host() + "/live/liveView.php?s=1&njs=1&spv=a1&rfr=1",
                shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://advertiser.example/"));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://advertiser.example/", opened.getDataString());
    }

    @Test
    public void aBannerMadeBeforeTheStartLoadsNothing() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        VellazaSDK.bReady = false;
        VellazaBannerAdView banner = new VellazaBannerAdView(activity, VellazaBannerAdView.BANNER_SIZE_320_50, 1);
        VellazaSDK.bReady = true;

        banner.load();
        assertEquals(0, banner.getChildCount());
    }

    @Test
    public void lastPreloaderShowsTheFullScreenAdUntilTheAdClosesIt() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        VellazaSDK.loadLastPreloader(main, 7);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(VellazaLastPreloaderActivity.class.getName(), started.getComponent().getClassName());

        ActivityController<VellazaLastPreloaderActivity> preloader =
                Robolectric.buildActivity(VellazaLastPreloaderActivity.class, started).setup();
        WebView webView = preloader.get().findViewById(VellazaUtils.WEBVIEW_ID);
        assertEquals("https://" + live.host() + "/live/liveView.php?s=7&njs=1&spv=sdkPreloader&rfr=0",
                shadowOf(webView).getLastLoadedUrl());

        VellazaJSHandler page = (VellazaJSHandler) shadowOf(webView).getJavascriptInterface("__vellazaSDKNative__");
        assertEquals("1.5.3", page.getVersion());
        page.close();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(preloader.get().isFinishing());
    }

    @Test
    public void installReferrerReportsTheLeadOnce() throws Exception {
        File marker = new File(app.getFilesDir(), "vellaza_install");
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=x"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.emptyList(), live.requests);
        assertFalse(marker.exists());

        live.answer = new CountDownLatch(1);
        Intent lead = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=x&vellaza_uid=abc&utm_medium=y");
        app.sendBroadcast(lead);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(marker.exists()); // the main thread went on while the live server had not answered
        live.answer.countDown();
        Host.runUntil(marker::exists);
        app.sendBroadcast(lead);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("/live/liveLead.php?id1=-1000&udi=UNKNOWN_ANDROID&sta=abc"), live.requests);
        assertEquals("0", new String(Files.readAllBytes(marker.toPath())));
    }

    @Test
    public void cookieStorageSetsGetsAndClears() throws Throwable {
        VellazaCookieStorage storage = new VellazaCookieStorage(app);
        storage.set("seen", "42");

        assertEquals("42", storage.get("seen"));
        assertThrows(VellazaCookieStorage.ErrorCookieDoesNotExists.class, () -> storage.get("see"));
        storage.clearAll();
        assertThrows(VellazaCookieStorage.ErrorCookieDoesNotExists.class, () -> storage.get("seen"));
    }
}
