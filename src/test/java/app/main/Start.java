package app.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.vellaza.ads.VellazaUtils;

import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import im.spot.sdk.SpotImView;
import standin.VellazaLiveServer;

/**
 * The app's start on Robolectric, its host here: `mvn -q test -Dtest=Start`. Robolectric creates MainApplication
 * from the manifest (the SDKs' starts), MainActivity goes through create, start and resume, the main looper runs
 * for a bounded time, the store's install-referrer broadcast is sent, and what the SDKs did is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    private static final Duration RUN_FOR = Duration.ofSeconds(3);

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        VellazaLiveServer vellaza = new VellazaLiveServer();
        MetaData.put("com.vellaza.ads.LiveServer", vellaza.host());

        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        ViewGroup content = (ViewGroup) ((ViewGroup) activity.get().findViewById(android.R.id.content)).getChildAt(0);
        SpotImView spotImView = (SpotImView) content.getChildAt(1);
        System.out.println("Spot.IM view loaded: " + shadowOf(spotImView).getLastLoadedUrl());
        // Robolectric runs no JavaScript: play the Spot.IM page's part, which tells the app it is ready
        Object spotPage = shadowOf(spotImView).getJavascriptInterface("SPOTIM_MOBILE");
        Method hostApiReady = spotPage.getClass().getMethod("hostApiReady");
        hostApiReady.setAccessible(true);
        hostApiReady.invoke(spotPage);
        // and the store's part, which tells the app where it was installed from
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source=start&vellaza_uid=start-campaign"));
        for (long end = System.currentTimeMillis() + RUN_FOR.toMillis(); System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }

        WebView banner = activity.get().findViewById(VellazaUtils.WEBVIEW_ID);
        System.out.println("Vellaza cookie on .vellaza.com: " + CookieManager.getInstance().getCookie(".vellaza.com"));
        System.out.println("Vellaza banner loaded: " + shadowOf(banner).getLastLoadedUrl());
        System.out.println("Vellaza live server stand-in received: " + vellaza.requests);
        System.out.println("Spot.IM view after the page was ready: " + shadowOf(spotImView).getLastLoadedUrl());

        activity.pause().stop().destroy();
        vellaza.stop();
    }
}
