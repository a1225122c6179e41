package tv.veldebex.sdk.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import app.main.MainActivity;
import app.main.Host;
import app.main.R;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowWebView;

import standin.VeldeBexTemplateServer;
import tv.veldebex.sdk.actions.VeldeBexAction;

@RunWith(RobolectricTestRunner.class)
public class VeldeBexViewTest {

    private final List<String> events = new ArrayList<>();
    private Host host;
    private VeldeBexTemplateServer server;
    private Activity activity;
    private VeldeBexView adView;
    private WebView webView;

    /** Records what the ad view tells the app. */
    private final VeldeBexViewDelegate recorder = new VeldeBexViewDelegate() {
        @Override public void AdLoaded(VeldeBexView v) { events.add("AdLoaded"); }
        @Override public void AdStarted(VeldeBexView v) { events.add("AdStarted"); }
        @Override public void AdStopped(VeldeBexView v) { events.add("AdStopped"); }
        @Override public void AdLinearChange(VeldeBexView v, boolean linear) { events.add("AdLinearChange " + linear); }
        @Override public void AdExpandedChange(VeldeBexView v, boolean expanded) { events.add("AdExpandedChange " + expanded); }
        @Override public void AdImpression(VeldeBexView v) { events.add("AdImpression"); }
        @Override public void AdVideoStart(VeldeBexView v) { events.add("AdVideoStart"); }
        @Override public void AdVideoMidpoint(VeldeBexView v) {
            events.add("AdVideoMidpoint" + (Looper.myLooper() == Looper.getMainLooper() ? "" : " off the UI thread"));
        }
        @Override public void AdVideoComplete(VeldeBexView v) { events.add("AdVideoComplete"); }
        @Override public void AdClickThru(VeldeBexView v, String url, boolean playerHandles) { events.add("AdClickThru " + url); }
        @Override public void AdPaused(VeldeBexView v) { events.add("AdPaused"); }
        @Override public void AdPlaying(VeldeBexView v) { events.add("AdPlaying"); }
        @Override public void AdError(VeldeBexView v, String message) { events.add("AdError " + message); }
        @Override public void AdMetadataLoaded(Hashtable<String, String> metadata) { events.add("AdMetadataLoaded " + metadata); }
        @Override public void AdInteraction() { events.add("AdInteraction"); }
    };

    @Before
    public void showMainActivityWithTheStandInTemplate() throws Exception {
        host = new Host();
        server = host.veldeBex;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup content = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        adView = (VeldeBexView) content.getChildAt(2);
        adView.setDelegate(recorder);
        webView = (WebView) adView.getChildAt(0);
        loaded(webView);
    }

    @After
    public void stopHost() {
        host.stop();
    }

    private static ShadowWebView.LoadDataWithBaseURL loaded(WebView webView) throws InterruptedException {
        for (int i = 0; i < 250 && shadowOf(webView).getLastLoadDataWithBaseURL() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shadowOf(webView).getLastLoadDataWithBaseURL();
    }

    /** What the page does: navigate to justc://<action>. */
    private void page(String action) {
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "justc://" + action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String lastJavaScript() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    private void pageStartsTheAd() {
        page("PageLoaded");
        page("AdStarted");
        events.clear();
    }

    @Test
    public void setAdLoadsTheTemplateWithTheAdUrlAndFailsWhenThePageNeverLoads() {
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(webView).getLastLoadDataWithBaseURL();
        assertTrue(page.data.contains("url: \"" + activity.getString(R.string.veldebex_ad_url) + "\""));
        assertEquals("http://adserver.example/", page.baseUrl);
        assertEquals(View.GONE, webView.getVisibility());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));

        assertEquals(Arrays.asList("AdError Timeout loading ad."), events);
    }

    @Test
    public void selectAdLoadsTheTemplateWithTheTargetingAndTheTemplatesBase() throws Exception {
        VeldeBexView selected = new VeldeBexView(activity);
        selected.selectAd(server.url("/custom.html"), "age=$30&city=Haifa");
        ShadowWebView.LoadDataWithBaseURL page = loaded((WebView) selected.getChildAt(0));

        assertTrue(page.data.contains("targeting: \"age=$30&city=Haifa\""));
        assertEquals(server.url("/ads/"), page.baseUrl);
    }

    @Test
    public void controlCallsWaitForThePageAndFollowTheAdsState() {
        page("PageLoaded"); // MainActivity asked to init and start while the page was loading
        assertEquals("javascript:justcPage.startAd()", lastJavaScript());
        adView.expandAd();
        adView.pauseAd();
        assertEquals("javascript:justcPage.startAd()", lastJavaScript());

        page("AdStarted");
        adView.pauseAd();
        assertEquals("javascript:justcPage.pauseAd();", lastJavaScript());
        adView.resumeAd();
        assertEquals("javascript:justcPage.resumeAd();", lastJavaScript());
        adView.expandAd();
        assertEquals("javascript:justcPage.expandAd();", lastJavaScript());
        adView.stopAd();
        assertEquals("javascript:justcPage.stopAd()", lastJavaScript());

        VeldeBexView loading = new VeldeBexView(activity);
        loading.setAd("http://adserver.example/vast");
        loading.setDelegate(recorder);
        loading.stopAd(); // cancelled while loading: no timeout error follows
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(Arrays.asList("AdStarted"), events);
    }

    @Test
    public void pageEventsReachTheDelegateAndOtherLinksOpenAsPopups() {
        page("PageLoaded");
        page("AdLoaded");
        page("AdStarted");
        assertEquals(View.VISIBLE, webView.getVisibility());
        page("AdImpression");
        page("AdPaused");
        page("AdPlaying");
        page("AdInteraction");
        page("Log?data=hello");
        page("NoSuchAction?x=1");
        page("AdClickThru?url=http%3A%2F%2Fadvertiser.example%2F%3Fa%3D1&playerHandles=true");
        page("AdStopped");
        page("AdError");

        assertEquals(Arrays.asList("AdLoaded", "AdStarted", "AdImpression", "AdPaused", "AdPlaying", "AdInteraction",
                "AdClickThru http://advertiser.example/?a=1", "AdStopped", "AdError Error displaying ad"), events);
        Intent clickThru = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("http://advertiser.example/?a=1", clickThru.getDataString());
        assertEquals(View.GONE, webView.getVisibility());

        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://advertiser.example/\"landing\"");
        assertEquals("javascript:justcPage.openPopup(\"http://advertiser.example/\\\"landing\\\"\");", lastJavaScript());
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://advertiser.example/?q=%22summer%22");
        // the WebView decodes a javascript: URL: the quotes stay encoded in the string
        assertEquals("javascript:justcPage.openPopup(\"http://advertiser.example/?q=%2522summer%2522\");", lastJavaScript());

        page("RefreshTouchable?areas=%5B%5B3%2C0%2C0%2C10%2C10%5D%2C%5B0%2Cx%2C0%2C10%2C10%5D%5D"); // no such type, no number: left out
    }

    @Test
    public void metadataFromThePageReachesTheDelegate() throws Exception {
        page("PageLoaded");
        Object jsCallback = shadowOf(webView).getJavascriptInterface("jsCallback");
        Method retrieveMetadata = jsCallback.getClass().getMethod("retrieveMetadata", String.class);
        assertTrue(retrieveMetadata.isAnnotationPresent(JavascriptInterface.class));

        retrieveMetadata.setAccessible(true);
        retrieveMetadata.invoke(jsCallback, "<ad>\n  <Title>Summer</Title>\n  <skip/>\n  <duration>30</duration>\n</ad>");

        assertEquals(1, events.size());
        assertTrue(events.get(0).startsWith("AdMetadataLoaded "));
        assertTrue(events.get(0).contains("title=Summer"));
        assertTrue(events.get(0).contains("duration=30"));
    }

    @Test
    public void expandMovesTheAdOverTheWindowUntilCollapsedOrBack() {
        pageStartsTheAd();
        page("AdExpanded?state=true&id=e1");
        ViewGroup expandedContainer = (ViewGroup) webView.getParent();
        assertSame(activity.getWindow().getDecorView(), expandedContainer.getParent());
        assertTrue(adView.getAdExpanded());
        page("AdExpanded?state=true&id=e1"); // told again while expanded
        assertSame(expandedContainer, webView.getParent());

        webView.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("javascript:justcPage.collapseAd();", lastJavaScript());
        page("AdExpanded?state=false&id=e2"); // not an expand of this page's: ignored
        page("AdExpanded?state=false&id=e1");

        assertSame(adView, webView.getParent());
        assertFalse(adView.getAdExpanded());
        assertEquals(Arrays.asList("AdExpandedChange true", "AdExpandedChange true", "AdExpandedChange false"), events);

        page("AdExpanded?state=true&id=e3");
        adView.viewImpl.stopExpand();
        assertEquals("javascript:justcPage.collapseAd(\"e3\")", lastJavaScript());
    }

    @Test
    public void popupsOpenTakeDataAndCloseWithThePageTold() {
        pageStartsTheAd();
        page("OpenPopup?id=p1&url=http%3A%2F%2F127.0.0.1%2Fpopup.html&left=10&top=20&width=50&height=50");
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        WebView popupPage = (WebView) ((RelativeLayout) popup.getContentView()).getChildAt(0);
        assertEquals("http://127.0.0.1/popup.html", shadowOf(popupPage).getLastLoadedUrl());

        page("DataToPopup?id=p1&data=score");
        assertEquals("javascript:dataFromPage(\"score\")", shadowOf(popupPage).getLastLoadedUrl());
        page("DataToPopup?id=p1&data=say%20%22hi%22");
        assertEquals("javascript:dataFromPage(\"say \\\"hi\\\"\")", shadowOf(popupPage).getLastLoadedUrl());
        page("DataToPopup?id=p9&data=score"); // no such popup: nothing to do
        shadowOf(popupPage).getWebViewClient().shouldOverrideUrlLoading(popupPage, "justc://DataToPage?data=liked");
        assertEquals("javascript:justcPage.dataFromPopup(\"p1\",\"liked\")", lastJavaScript());

        page("OpenPopup?id=p2&url=http%3A%2F%2F127.0.0.1%2Fother.html&left=0&top=0&width=10&height=10");
        page("ClosePopup?id=p2");
        assertTrue(popup.isShowing()); // p1 shares the window and stays
        assertSame(popupPage, ((RelativeLayout) popup.getContentView()).getChildAt(0));

        popup.dismiss(); // the user closed it
        assertEquals("javascript:justcPage.dataFromPopup(\"p1\",\"close\")", lastJavaScript());
        page("ClosePopup?id=p1");
        assertFalse(popup.isShowing());
        assertTrue(adView.viewImpl.popupHash.isEmpty());
    }

    @Test
    public void linearVideoPlaysBehindThePageAndReportsItsQuartiles() throws Exception {
        pageStartsTheAd();
        page("AdLinearChange?state=true&source=http%3A%2F%2F127.0.0.1%2Fad.mp4&id=v1");
        VideoView video = (VideoView) adView.getChildAt(0);
        assertEquals("http://127.0.0.1/ad.mp4", shadowOf(video).getVideoURIString());
        assertTrue(adView.indexOfChild(webView) > 0);

        shadowOf(video).getOnPreparedListener().onPrepared(null);
        shadowOf(video).setDuration(4000);
        video.seekTo(2100);
        Thread.sleep(1300); // the quartile timer ticks each second
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:justcPage.videoCompleted(\"v1\",50)", lastJavaScript());

        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertEquals("javascript:justcPage.videoCompleted(\"v1\",100)", lastJavaScript());
        assertEquals(-1, adView.indexOfChild(video));
        assertEquals(Arrays.asList("AdLinearChange true", "AdVideoStart", "AdVideoMidpoint", "AdVideoComplete"), events);
    }

    @Test
    public void playVideoPlaysOnTopOfTheExpandedAdWhereThePageSays() {
        pageStartsTheAd();
        page("AdExpanded?state=true&id=e1");
        page("PlayVideo?url=http%3A%2F%2F127.0.0.1%2Fclip.mp4&id=n1&left=10&top=20&width=100&height=50");
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        ViewGroup top = (ViewGroup) decorView.getChildAt(decorView.getChildCount() - 1);
        VideoView video = (VideoView) top.getChildAt(top.getChildCount() - 1);
        RelativeLayout.LayoutParams at = (RelativeLayout.LayoutParams) video.getLayoutParams();
        float scale = webView.getScale();
        assertEquals("http://127.0.0.1/clip.mp4", shadowOf(video).getVideoURIString());
        assertEquals((int) (10 * scale) + webView.getLeft(), at.leftMargin);
        assertEquals((int) (20 * scale) + webView.getTop(), at.topMargin);
        assertEquals((int) (100 * scale), at.width);
        assertEquals((int) (50 * scale), at.height);

        page("StopVideo");
        assertEquals(-1, decorView.indexOfChild(top));
    }

    @Test
    public void shakingTheDeviceTellsThePage() throws Exception {
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        pageStartsTheAd();

        for (int i = 0; i < 3; i++) {
            Thread.sleep(120);
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[] {i % 2 == 0 ? 20 : -20, 0, 0}).build());
        }

        assertEquals("javascript:justcPage.shakeAd()", lastJavaScript());
    }

    @Test
    public void actionsAreParsedFromTheirNameAndParameters() {
        VeldeBexAction popup = new VeldeBexAction("OpenPopup?id=p%201&url=http%3A%2F%2Fa.example%2F%3Fq%3D1&id=p2");
        assertEquals(VeldeBexAction.ActionType.OPEN_POPUP_ACTION, popup.actionType);
        assertEquals("p2", popup.parameters.get("id"));
        assertEquals("http://a.example/?q=1", popup.parameters.get("url"));

        VeldeBexAction bare = new VeldeBexAction("AdLoaded");
        assertEquals(VeldeBexAction.ActionType.AD_LOADED_ACTION, bare.actionType);
        assertTrue(bare.parameters.isEmpty());

        VeldeBexAction appended = new VeldeBexAction("AdStarted&id=p1");
        assertEquals(VeldeBexAction.ActionType.AD_STARTED_ACTION, appended.actionType);
        assertEquals("p1", appended.parameters.get("id"));

        assertEquals(VeldeBexAction.ActionType.UNKNOWN_ACTION, new VeldeBexAction("adloaded?x=1").actionType);
        assertNull(new VeldeBexAction("Log?data").parameters.get("data"));
    }
}
