package im.spot.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.main.Host;
import app.main.MainActivity;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SpotImTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;

    @Before
    public void startHost() throws Exception {
        host = new Host();
    }

    @After
    public void stopHost() {
        host.stop();
    }

    /** What the Spot.IM page does once its script has loaded; Robolectric runs no JavaScript. */
    private static void pageReady(SpotImView view) throws Exception {
        Object bridge = shadowOf(view).getJavascriptInterface("SPOTIM_MOBILE");
        Method hostApiReady = bridge.getClass().getMethod("hostApiReady");
        hostApiReady.setAccessible(true);
        hostApiReady.invoke(bridge);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initPreloadsTheConversationPageAndChecksItsArguments() {
        SpotImView preloaded = SpotIm.sharedInstance().getSpotimView();

        assertEquals("https://s3.amazonaws.com/standalone-conversation.spot.im/index.html?spot_id=sp_example",
                shadowOf(preloaded).getLastLoadedUrl());
        assertThrows(IllegalArgumentException.class, () -> SpotIm.sharedInstance().init(null, "sp_example"));
        assertThrows(IllegalArgumentException.class, () -> SpotIm.sharedInstance().init(app, ""));
    }

    @Test
    public void getSpotimViewNeverHandsOutAViewTwiceAndNotBeforeInit() throws Exception {
        SpotIm spotIm = SpotIm.sharedInstance();
        spotIm.init(app, "sp_example");
        SpotImView first = spotIm.getSpotimView();
        pageReady(first); // its page finished loading: the next one is preloaded
        SpotImView second = spotIm.getSpotimView();
        SpotImView third = spotIm.getSpotimView();
        assertNotSame(first, second);
        assertNotSame(second, third);

        Constructor<SpotIm> constructor = SpotIm.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        SpotIm notInitialized = constructor.newInstance();
        assertThrows(IllegalStateException.class, notInitialized::getSpotimView);
    }

    @Test
    public void mainActivityShowsThePostsConversationOnceThePageIsReady() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup content = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        SpotImView view = (SpotImView) content.getChildAt(1);
        assertFalse(shadowOf(view).getLastLoadedUrl().startsWith("javascript:"));

        pageReady(view);

        assertEquals("javascript:window.SPOTIM.setPostId('standalone', \"1\");", shadowOf(view).getLastLoadedUrl());
        view.setPostId("it's-1");
        assertEquals("javascript:window.SPOTIM.setPostId('standalone', \"it's-1\");", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void webViewClientCallsGoToTheAppsClientButSpotImPagesStay() {
        SpotImView view = SpotIm.sharedInstance().getSpotimView();
        WebViewClient inner = shadowOf(view).getWebViewClient();
        List<String> seen = new ArrayList<>();
        view.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, String url) {
                seen.add("override " + url);
                return true;
            }

            @Override
            public void onPageFinished(WebView v, String url) {
                seen.add("finished " + url);
            }
        });

        assertFalse(inner.shouldOverrideUrlLoading(view, "https://www.spot.im/conversation"));
        assertTrue(inner.shouldOverrideUrlLoading(view, "https://publisher.example/article"));
        inner.onPageFinished(view, "https://publisher.example/article");
        assertEquals(List.of("override https://publisher.example/article", "finished https://publisher.example/article"), seen);
    }
}
