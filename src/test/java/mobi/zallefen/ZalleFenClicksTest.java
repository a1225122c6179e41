package mobi.zallefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import app.main.Host;
import app.main.MainActivity;
import app.main.R;

import com.vellaza.ads.VellazaLastPreloaderActivity;

import java.util.ArrayList;
import java.util.List;

import mobi.zallefen.gcm.PARegistrationIntentService;
import mobi.zallefen.utils.PADeviceUtils;
import mobi.zallefen.utils.PAGeneralUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ZalleFenClicksTest {

    private static final String SENDER = "123456789012";

    private Host host;
    private Application app;
    private NotificationManager notificationManager;

    @Before
    public void startHost() throws Exception {
        host = new Host();
        app = host.app;
        notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ZalleFen.setNotificationListener(app, null);
    }

    @After
    public void stopHost() {
        host.stop();
    }

    private Notification pushAndAwait(String title, String message, JSONObject pa) throws Exception {
        Bundle push = new Bundle();
        push.putString("title", title);
        push.putString("message", message);
        push.putString("pa", pa.toString());
        notificationManager.cancelAll();
        host.push(SENDER, push);
        Host.runUntil(() -> !shadowOf(notificationManager).getAllNotifications().isEmpty());
        return shadowOf(notificationManager).getAllNotifications().get(0);
    }

    /** The intent a tap on that view of the notification's views sends. */
    private Intent tap(RemoteViews views, int viewId) {
        View applied = views.apply(app, new FrameLayout(app));
        shadowOf(app).clearNextStartedActivities();
        applied.findViewById(viewId).performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    /** PAActivity handles the click; returns what it started. */
    private List<Intent> click(Intent clicked) throws Exception {
        assertEquals(PAActivity.class.getName(), clicked.getComponent().getClassName());
        ActivityController<PAActivity> activity = Robolectric.buildActivity(PAActivity.class, clicked).setup();
        List<Intent> started = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            started.add(intent);
        }
        assertTrue(activity.get().isFinishing());
        return started;
    }

    private void assertMainActivity(Intent started, String clickType, String articleUrl) {
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(clickType, started.getStringExtra("PANotificationClickType"));
        assertEquals(articleUrl, started.getStringExtra("PAArticleUrl"));
    }

    private List<String> reportedClicks(int count) throws Exception {
        Host.runUntil(() -> host.zalleFen.clicks.size() >= count);
        List<String> viewTypes = new ArrayList<>();
        for (JSONObject click : host.zalleFen.clicks) {
            viewTypes.add(click.getString("action") + " " + click.getJSONObject("value").optString("view_type"));
        }
        return viewTypes;
    }

    @Test
    public void eachClickOnANotificationStartsWhatItShouldCancelsItAndIsReported() throws Exception {
        Notification rich = pushAndAwait("News", "The bridge opens today", new JSONObject().put("campaign_id", "camp1")
                .put("notification_id", "n1").put("url", "http://news.example/1").put("video", "http://video.example/1.mp4"));

        assertMainActivity(click(shadowOf(rich.contentIntent).getSavedIntent()).get(0), "Main", "http://news.example/1");
        assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());
        Intent naming = new Intent(shadowOf(rich.contentIntent).getSavedIntent()).putExtra("PAIntent", VellazaLastPreloaderActivity.class.getName());
        assertMainActivity(click(naming).get(0), "Main", "http://news.example/1"); // not exported: not for others to open
        assertMainActivity(click(tap(rich.bigContentView, R.id.notification_upper_layout)).get(0), "Main", "http://news.example/1");
        assertMainActivity(click(tap(rich.contentView, R.id.notification_small_main_layout)).get(0), "Main", "http://news.example/1");
        Intent article = click(tap(rich.bigContentView, R.id.notification_bottom_layout_second_layout)).get(0);
        assertMainActivity(article, "Enrichment", "http://news.example/3");
        assertEquals("article", article.getStringExtra("PAMediaType"));
        Intent share = click(tap(rich.bigContentView, R.id.notification_share_big_text_view)).get(0);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent shared = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("From the app: The bridge opens today\n\nhttp://news.example/1", shared.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Look at this", shared.getStringExtra(Intent.EXTRA_SUBJECT));
        List<String> video = new ArrayList<>();
        for (Intent started : click(tap(rich.bigContentView, R.id.notification_main_play_image_view))) {
            video.add(started.getComponent() != null ? started.getComponent().getShortClassName() : started.getDataString());
        }
        assertTrue(video.containsAll(List.of("http://video.example/1.mp4", ".MainActivity"))); // the app, and the video

        Notification outbrain = pushAndAwait("News", "Another story", new JSONObject().put("campaign_id", "camp_ob").put("notification_id", "n2"));
        assertEquals("http://www.fentario.com/what-is/default/en-mobile",
                click(tap(outbrain.bigContentView, R.id.notification_outbrain_logo_layout)).get(0).getDataString());

        JSONObject poll = new JSONObject().put("text", "Tea or coffee?").put("layout_id", "poll_text").put("url", "http://polls.example/1")
                .put("answers", new JSONArray().put(new JSONObject().put("text", "Tea")).put(new JSONObject().put("text", "Coffee")));
        Notification pollNotification = pushAndAwait("Poll", "Tea or coffee?", new JSONObject().put("type", "poll")
                .put("notification_id", "n3").put("d", poll.toString()));
        Intent popup = click(tap(pollNotification.bigContentView, R.id.notification_bottom_layout_second_layout)).get(0);
        assertEquals(PAPopup.class.getName(), popup.getComponent().getClassName());
        assertEquals("http://polls.example/1", popup.getStringExtra("PAPopup_Url"));
        assertEquals("true", popup.getStringExtra("PAPopup_ShowResults"));

        List<String> reported = reportedClicks(8);
        assertTrue(reported.containsAll(List.of("click default", "click main", "click small", "content_click ",
                "share main", "click video", "poll_click answer", "poll_vote answer")));
    }

    @Test
    public void openedWithoutANotificationItOpensTheAppInsteadOfCrashing() throws Exception {
        List<Intent> started = click(new Intent(app, PAActivity.class));
        assertEquals(MainActivity.class.getName(), started.get(0).getComponent().getClassName());
    }

    @Test
    public void thePollPageCarriesTheDeviceAndClosesToTheApp() throws Exception {
        Intent open = new Intent(app, PAPopup.class).putExtra("PAPopup_Url", "http://polls.example/1")
                .putExtra("PAPopup_NotificationId", "n3").putExtra("PAPopup_ShowResults", "false");
        ActivityController<PAPopup> popup = Robolectric.buildActivity(PAPopup.class, open).setup();
        WebView page = popup.get().findViewById(R.id.activity_webview);

        assertEquals("http://polls.example/1?device_id=" + PADeviceUtils.getDeviceId(app) + "&sdk_key=zallefen-app-key"
                + "&component=android_sdk&notification_id=n3&result=false", shadowOf(page).getLastLoadedUrl());
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "zallefen://close"));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(popup.get().isFinishing());

        ActivityController<PAPopup> again = Robolectric.buildActivity(PAPopup.class, open).setup();
        again.get().onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.get().isFinishing());
    }

    @Test
    public void deepLinksAskForATestNotificationOrSetTheKeys() throws Exception {
        ActivityController<PAActivity> test = Robolectric.buildActivity(PAActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("zallefen://notifications/test?notification_id=t7"))).setup();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        Host.runUntil(() -> test.get().isFinishing());
        assertEquals(List.of("t7"), host.zalleFen.testNotifications);
        assertTrue(test.get().isFinishing());

        shadowOf(app).clearStartedServices();
        Intent setKeys = new Intent(Intent.ACTION_VIEW, Uri.parse("zallefen://sdk_key/set/other-key?sender_id=pa:55"));
        ActivityController<PAActivity> refused = Robolectric.buildActivity(PAActivity.class, setKeys).setup();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // the user says no
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("zallefen-app-key", PAGeneralUtils.getSdkKey(app));
        assertTrue(refused.get().isFinishing());
        Robolectric.buildActivity(PAActivity.class, setKeys).setup();
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Set the sdk key to other-key and the sender id to pa:55?", shadowOf(asked).getMessage().toString());
        asked.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("other-key", PAGeneralUtils.getSdkKey(app));
        assertEquals("pa:55", PAGeneralUtils.getSenderId(app));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        Intent registration = shadowOf(app).getNextStartedService();
        assertNotNull(registration);
        assertEquals(PARegistrationIntentService.class.getName(), registration.getComponent().getClassName());
    }
}
