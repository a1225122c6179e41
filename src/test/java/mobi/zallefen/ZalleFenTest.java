package mobi.zallefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import app.main.Host;
import app.main.R;

import com.google.android.gms.iid.InstanceID;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import mobi.zallefen.gcm.PAGcmListener;
import mobi.zallefen.gcm.PAGcmManager;
import mobi.zallefen.gcm.PARegistrationIntentService;
import mobi.zallefen.models.PANotification;
import mobi.zallefen.sync.PASyncManager;
import mobi.zallefen.tags.PATag;
import mobi.zallefen.utils.PADeviceUtils;
import mobi.zallefen.utils.PASharedData;
import mobi.zallefen.webservice.PAServerManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ZalleFenTest {

    private static final String SENDER = "123456789012";

    private Host host;
    private Application app;
    private NotificationManager notificationManager;
    private final List<String> gcmResults = new ArrayList<>();
    private final List<Bundle> notShown = new ArrayList<>();

    @Before
    public void startHost() throws Exception {
        host = new Host();
        app = host.app;
        notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ZalleFen.setGcmListener(app, new PAGcmListener() {
            @Override
            public void onGcmRegistrationFinished(String token, String errorMessage) {
                gcmResults.add("registered " + token + " " + errorMessage);
            }

            @Override
            public void onGcmUnRegistrationFinished(String token, String errorMessage) {
                gcmResults.add("unregistered " + token + " " + errorMessage);
            }
        });
        ZalleFen.setNotificationListener(app, (context, bundle) -> notShown.add(bundle));
    }

    @After
    public void stopHost() {
        host.stop();
    }

    private static Bundle push(String title, String message, JSONObject pa) {
        Bundle push = new Bundle();
        push.putString("title", title);
        push.putString("message", message);
        push.putString("pa", pa.toString());
        return push;
    }

    private List<Notification> shown() {
        return shadowOf(notificationManager).getAllNotifications();
    }

    private Notification awaitNotification() throws InterruptedException {
        Host.runUntil(() -> !shown().isEmpty());
        return shown().get(0);
    }

    /** The texts the views show, in order, once applied. */
    private List<String> texts(RemoteViews views) {
        List<String> texts = new ArrayList<>();
        collect(views.apply(app, new FrameLayout(app)), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    private String serverToken() {
        return host.zalleFen.devices.get(PADeviceUtils.getDeviceId(app)).pushToken;
    }

    @Test
    public void theAppsStartRegistersTheDeviceSetsTheAlarmsAndAsksGcmForAToken() throws Exception {
        Host.runUntil(() -> host.zalleFen.devices.containsKey(PADeviceUtils.getDeviceId(app))
                && host.zalleFen.devices.get(PADeviceUtils.getDeviceId(app)).registered);

        assertEquals("zallefen-app-key", PASharedData.getInstance(app).getPrefString("SDK_KEY", null));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        Host.runUntil(() -> shadowOf(alarms).getScheduledAlarms().size() == 2);
        Set<String> receivers = new HashSet<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            receivers.add(shadowOf(alarm.operation).getSavedIntent().getComponent().getShortClassName());
        }
        assertEquals(Set.of("mobi.zallefen.sync.PASyncReceiver", "mobi.zallefen.events.PASyncEventsReceiver"), receivers);
        Intent gcm = shadowOf(app).peekNextStartedService();
        assertEquals(PARegistrationIntentService.class.getName(), gcm.getComponent().getClassName());
        assertEquals("register", gcm.getStringExtra("PAAction"));
    }

    @Test
    public void theGcmTokenIsStoredAndReportedOrTheFailureIsReported() throws Exception {
        host.runStartedServices(PARegistrationIntentService.class);
        Host.runUntil(() -> gcmResults.size() == 1);

        String token = InstanceID.getInstance(app).getToken(SENDER, "GCM", null);
        assertEquals("registered " + token + " null", gcmResults.get(0));
        assertEquals(token, PASharedData.getInstance(app).getPrefString("KEY_PUSH_TOKEN", null));
        assertEquals(token, PASharedData.getInstance(app).getPrefString("GCM_TOKEN", null));
        assertEquals(token, serverToken());

        ZalleFen.setCustomSdkKey(app, "stranger-key");
        ZalleFen.enablePush(app, true);
        host.runStartedServices(PARegistrationIntentService.class);
        Host.runUntil(() -> gcmResults.size() == 2);
        assertEquals("registered null unknown sdk key", gcmResults.get(1));
    }

    @Test
    public void aNewKeyAndSenderRegisterAtOnceAndTheSameOnesWaitTheirIntervals() throws Exception {
        host.runStartedServices(PARegistrationIntentService.class);
        Host.runUntil(() -> gcmResults.size() == 1 && PASharedData.getInstance(app).getPrefLong("KEY_LAST_REGISTERED_DATE", -1L) != -1L);
        host.zalleFen.sdkKeys.add("key-b2");

        Robolectric.buildActivity(PAActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("zallefen://sdk_key/set/key-b2?sender_id=pa:445566778899"))).setup();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Host.runUntil(() -> "key-b2".equals(host.zalleFen.devices.get(PADeviceUtils.getDeviceId(app)).sdkKey));
        host.runStartedServices(PARegistrationIntentService.class);
        Host.runUntil(() -> gcmResults.size() == 2);
        assertEquals("key-b2", host.zalleFen.devices.get(PADeviceUtils.getDeviceId(app)).sdkKey);
        assertEquals(InstanceID.getInstance(app).getToken("445566778899", "GCM", null), serverToken());

        List<Boolean> sent = new ArrayList<>();
        PAServerManager.register("key-b2", app, sent::add);
        PAGcmManager.register(app);
        assertEquals(List.of(false), sent);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void pushOffUnregistersAndGivesUpTheTokenAndTheSoundAndVibrateSwitchesHold() throws Exception {
        host.runStartedServices(PARegistrationIntentService.class);
        Host.runUntil(() -> gcmResults.size() == 1);
        String token = InstanceID.getInstance(app).getToken(SENDER, "GCM", null);

        ZalleFen.enablePush(app, false);
        host.runStartedServices(PARegistrationIntentService.class);
        Host.runUntil(() -> gcmResults.size() == 2 && !host.zalleFen.devices.get(PADeviceUtils.getDeviceId(app)).registered);
        assertFalse(ZalleFen.isPushEnabled(app));
        assertEquals("unregistered null Unregistered from push notifications", gcmResults.get(1));
        assertNull(PASharedData.getInstance(app).getPrefString("KEY_PUSH_TOKEN", null));
        assertNotEquals(token, InstanceID.getInstance(app).getToken(SENDER, "GCM", null)); // the old one was deleted

        ZalleFen.enableSound(app, false);
        ZalleFen.enableVibrate(app, false);
        assertFalse(ZalleFen.isSoundEnabled(app));
        ZalleFen.setNotificationListener(app, null);
        host.push(SENDER, push("Quiet", "No sound, no buzz", new JSONObject().put("notification_id", "n1")));
        assertEquals(Notification.DEFAULT_LIGHTS, awaitNotification().defaults);
    }

    @Test
    public void pushesAreRoutedByWhoSentThemAndWhatTheyCarry() throws Exception {
        host.push(SENDER, push("Elsewhere", "Not from ZalleFen", new JSONObject()));
        Host.runUntil(() -> notShown.size() == 1); // each push is handled on its own thread
        Bundle foreign = new Bundle();
        foreign.putString("message", "Another provider's push");
        host.push(SENDER, foreign);
        Host.runUntil(() -> notShown.size() == 2);
        Bundle otherSdk = new Bundle();
        otherSdk.putString("pa", "v2"); // another push SDK's "pa", not a JSON object
        host.push(SENDER, otherSdk);
        Host.runUntil(() -> notShown.size() == 3);
        assertEquals("Not from ZalleFen", notShown.get(0).getString("message")); // no campaign: the app's listener
        assertEquals("Another provider's push", notShown.get(1).getString("message"));
        assertEquals("v2", notShown.get(2).getString("pa"));

        ZalleFen.setNotificationProcessor(app, (context, bundle) -> !bundle.getString("message").contains("spam"));
        host.push(SENDER, push("Offer", "Buy spam now", new JSONObject()));
        ZalleFen.setNotificationListener(app, null);
        host.push(SENDER, push(null, "Shown as it came", new JSONObject().put("notification_id", "n2")));
        Notification notification = awaitNotification();
        assertEquals(1, shown().size());
        assertEquals(3, notShown.size());
        assertEquals("App", notification.extras.getString(Notification.EXTRA_TITLE)); // the app's name stands in
        assertEquals(notification, shadowOf(notificationManager).getNotification("n2".hashCode()));
    }

    @Test
    public void aCampaignPushIsEnrichedWithTheServersContentOrLocalOrOutbrainArticles() throws Exception {
        host.push(SENDER, push("News", "The bridge opens today", new JSONObject().put("type", "campaign")
                .put("campaign_id", "camp1").put("notification_id", "n3").put("url", "http://news.example/1")));
        Notification notification = awaitNotification();

        assertEquals(R.layout.small, notification.contentView.getLayoutId());
        assertEquals(R.layout.content1, notification.bigContentView.getLayoutId());
        List<String> big = texts(notification.bigContentView);
        assertTrue(big.containsAll(List.of("News", "The bridge opens today", "More for you", "Local team wins the cup", "New bridge opens downtown")));
        assertFalse(big.contains("Rain expected over the weekend")); // the notification's own article
        Host.runUntil(() -> PASharedData.getInstance(app).getPrefString("ANALYTICS_EVENTS", "").contains("features_view"));

        notificationManager.cancelAll();
        new PASyncManager(app).updateInternalContentData(new JSONArray()
                .put(new JSONObject().put("title", "Kept here one").put("url", "http://local.example/1"))
                .put(new JSONObject().put("title", "Kept here two").put("url", "http://local.example/2")));
        host.push(SENDER, push("News", "Something else", new JSONObject().put("campaign_id", "camp1").put("notification_id", "n4")));
        assertTrue(texts(awaitNotification().bigContentView).containsAll(List.of("Kept here one", "Kept here two")));

        notificationManager.cancelAll();
        host.push(SENDER, push("News", "The bridge opens today, and more!", new JSONObject().put("campaign_id", "camp_ob").put("notification_id", "n5")));
        Notification outbrain = awaitNotification();
        assertEquals(R.layout.content2, outbrain.bigContentView.getLayoutId());
        List<String> recommended = texts(outbrain.bigContentView);
        assertTrue(recommended.containsAll(List.of("Ten walks by the river", "Save on your next trip", "Travel Deals", "Promoted")));
        assertFalse(recommended.contains("The bridge opens today, and more")); // too alike the push

        notificationManager.cancelAll();
        new PASyncManager(app).updateInternalContentData(new JSONArray());
        host.zalleFen.internalContent = new JSONObject(); // the campaign's content comes without its articles
        host.push(SENDER, push("News", "Nothing to add", new JSONObject().put("campaign_id", "camp1").put("notification_id", "n7")));
        Notification plain = awaitNotification(); // shown as it came
        assertEquals("Nothing to add", plain.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.layout.small, plain.contentView.getLayoutId());
    }

    @Test
    public void aDefaultNotificationShowsTheTextWithTheSmallView() throws Exception {
        Bundle message = push("Hello", "A plain message", new JSONObject().put("notification_id", "n6"));
        ZalleFen.buildDefaultNotification(app, new PANotification(message), message);

        Notification notification = shadowOf(notificationManager).getNotification("n6".hashCode());
        assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A plain message", notification.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(texts(notification.contentView).containsAll(List.of("Hello", "A plain message")));
        assertEquals(app.getApplicationInfo().icon, notification.getSmallIcon().getResId());
    }

    @Test
    public void aPollPushShowsItsQuestionAndAnswers() throws Exception {
        JSONObject poll = new JSONObject().put("text", "Tea or coffee?").put("layout_id", "poll_text")
                .put("url", "http://polls.example/1")
                .put("answers", new JSONArray().put(new JSONObject().put("text", "Tea")).put(new JSONObject().put("text", "Coffee")));
        host.push(SENDER, push("Quick poll", "Tea or coffee?", new JSONObject().put("type", "poll").put("notification_id", "n7").put("d", poll.toString())));
        Notification notification = awaitNotification();

        assertEquals(R.layout.poll_text1, notification.bigContentView.getLayoutId());
        assertTrue(texts(notification.bigContentView).containsAll(List.of("Quick poll", "Tea or coffee?", "Tea", "Coffee")));
        Host.runUntil(() -> PASharedData.getInstance(app).getPrefString("ANALYTICS_EVENTS", "").contains("poll_view"));
    }

    @Test
    public void articleViewsAndTagsGoThroughZalleFensPublicCalls() throws Exception {
        ZalleFen.trackUrlView(app, "http://news.example/3");
        JSONObject view = new JSONArray(PASharedData.getInstance(app).getPrefString("ANALYTICS_EVENTS", "")).getJSONObject(0);
        assertEquals("article_view", view.getString("action"));
        assertEquals("http://news.example/3", view.getJSONObject("value").getString("url"));

        ZalleFen.addTag(app, new PATag("city", "Haifa"));
        ZalleFen.addTags(app, List.of(new PATag("plan", "gold"), new PATag("lang", "he")));
        Host.runUntil(() -> host.zalleFen.devices.containsKey(PADeviceUtils.getDeviceId(app))
                && host.zalleFen.devices.get(PADeviceUtils.getDeviceId(app)).tags.size() == 3);
        ZalleFen.removeTag(app, "plan");
        Host.runUntil(() -> host.zalleFen.devices.get(PADeviceUtils.getDeviceId(app)).tags.size() == 2);
        List<List<PATag>> tags = new ArrayList<>();
        ZalleFen.getTags(app, tags::add);
        Host.runUntil(() -> !tags.isEmpty());
        assertEquals(2, tags.get(0).size());
    }

    @Test
    public void theAppsLookSettingsReachTheNotification() throws Exception {
        ZalleFen.setNotificationIconBackgroundColor(app, android.R.color.holo_blue_dark);
        ZalleFen.setNotificationSmallViewBackgroundColor(app, android.R.color.holo_green_light);
        ZalleFen.setIconAsDefaultImageForSmallView(app, true);
        ZalleFen.setNotificationListener(app, null);
        host.push(SENDER, push("Styled", "In the app's colours", new JSONObject().put("notification_id", "n8")));
        Notification notification = awaitNotification();

        assertEquals(app.getResources().getColor(android.R.color.holo_blue_dark), notification.color);
        View small = notification.contentView.apply(app, new FrameLayout(app));
        assertEquals(app.getResources().getColor(android.R.color.holo_green_light),
                ((ColorDrawable) small.findViewById(R.id.notification_small_main_layout).getBackground()).getColor());
        assertEquals(View.VISIBLE, small.findViewById(R.id.notification_main_image_view).getVisibility()); // the icon stands in
        assertEquals("1.6.79", ZalleFen.getSdkVersion());
        assertEquals(PADeviceUtils.getDeviceId(app), ZalleFen.getDeviceId(app));
    }
}
