package mobi.zallefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.os.Looper;

import app.main.Host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mobi.zallefen.events.PAEvent;
import mobi.zallefen.events.PAEventManager;
import mobi.zallefen.events.PASyncEventsReceiver;
import mobi.zallefen.external.PAOutbrainManager;
import mobi.zallefen.models.PAArticle;
import mobi.zallefen.sync.PASyncConfigurationModel;
import mobi.zallefen.sync.PASyncManager;
import mobi.zallefen.sync.PASyncReceiver;
import mobi.zallefen.tags.PATag;
import mobi.zallefen.tags.PATagManager;
import mobi.zallefen.utils.PADeviceUtils;
import mobi.zallefen.utils.PASharedData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ZalleFenBackgroundTest {

    private Host host;
    private Application app;
    private AlarmManager alarms;

    @Before
    public void startHost() throws Exception {
        host = new Host();
        app = host.app;
        alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    @After
    public void stopHost() {
        host.stop();
    }

    /** The alarm scheduled for the receiver, if any (the app's start schedules ZalleFen's alarms too). */
    private ShadowAlarmManager.ScheduledAlarm alarmFor(Class<?> receiver) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) {
                return alarm;
            }
        }
        return null;
    }

    /**
     * The receiver's alarm goes off: its intent is broadcast (not through the PendingIntent, which Robolectric may
     * have kept from an earlier test, with that test's application).
     */
    private void fireAlarm(Class<?> receiver) throws Exception {
        app.sendBroadcast(shadowOf(alarmFor(receiver).operation).getSavedIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String storedEvents() {
        return PASharedData.getInstance(app).getPrefString("ANALYTICS_EVENTS", "[]");
    }

    @Test
    public void storedEventsAreUploadedByTheEventsAlarmAndKeptWhileTheUploadFails() throws Exception {
        PAEvent view = new PAEvent();
        view.setCategory("article");
        view.setAction("article_view");
        view.addObjectKeyValueToJsonValue("url", "http://news.example/2");
        view.addLongKeyValueToJsonValue("timestamp", 1000L);
        PAEventManager.saveAnalyticsEvent(app, view);
        PAEventManager.startEventsAlarm(app);

        PASharedData.getInstance(app).setPrefString("CUSTOM_SDK_KEY", "stranger-key"); // the server refuses the upload
        fireAlarm(PASyncEventsReceiver.class);
        Thread.sleep(500);
        assertTrue(storedEvents().contains("article_view"));
        PASharedData.getInstance(app).setPrefString("CUSTOM_SDK_KEY", null);
        fireAlarm(PASyncEventsReceiver.class);
        Host.runUntil(() -> storedEvents().equals("[]"));

        assertEquals("[]", storedEvents());
        assertEquals(1, host.zalleFen.events.size());
        assertEquals("http://news.example/2", host.zalleFen.events.get(0).getJSONObject("value").getString("url"));
        PAEventManager.clearEventsAlarm(app);
        assertNull(alarmFor(PASyncEventsReceiver.class));
    }

    @Test
    public void tagsAreAddedRemovedAndReadThroughTheServer() throws Exception {
        PATagManager.addTags(app, Arrays.asList(new PATag("city", "Haifa"), new PATag("plan", "gold")));
        Host.runUntil(() -> host.zalleFen.devices.containsKey(PADeviceUtils.getDeviceId(app))
                && host.zalleFen.devices.get(PADeviceUtils.getDeviceId(app)).tags.size() == 2);
        PATagManager.removeTags(app, new String[] {"plan"});
        Host.runUntil(() -> host.zalleFen.devices.get(PADeviceUtils.getDeviceId(app)).tags.size() == 1);

        List<List<PATag>> received = new ArrayList<>();
        PATagManager.getTags(app, received::add);
        Host.runUntil(() -> received.size() == 1);
        assertEquals(1, received.get(0).size());
        assertEquals("city", received.get(0).get(0).getName());
        assertEquals("Haifa", received.get(0).get(0).getValue());

        PASharedData.getInstance(app).setPrefString("CUSTOM_SDK_KEY", "stranger-key");
        PATagManager.getTags(app, received::add);
        Host.runUntil(() -> received.size() == 2);
        assertNull(received.get(1));
    }

    @Test
    public void theSyncAlarmKeepsTheServersConfigAndContentForLocalRecommendations() throws Exception {
        PASyncManager syncManager = new PASyncManager(app);
        syncManager.startSyncScheduler();
        fireAlarm(PASyncReceiver.class);
        PASyncConfigurationModel config = new PASyncConfigurationModel(app);
        Host.runUntil(() -> PASharedData.getInstance(app).getPrefString("INTERNAL_CONTENT", null) != null);
        assertEquals(0.6, config.getS_sim_th(), 0);
        assertTrue(config.isEnabled());

        List<String> picked = new ArrayList<>();
        for (PAArticle article : syncManager.fetchLocalRecommendations("camp1", "t1", 3, "Local team wins the cup final",
                "http://news.example/1", null, false)) {
            picked.add(article.getTitle());
        }
        assertEquals(Arrays.asList("New bridge opens downtown"), picked); // not its own article, not one so alike
        assertEquals(1, syncManager.fetchLocalRecommendations("camp1", "t1", 1, "Weather", null, null, true).size());

        syncManager.clearAlarms();
        assertNull(alarmFor(PASyncReceiver.class));
    }

    @Test
    public void outbrainRecommendationsAreKeptWithoutThoseTooAlikeTheNotification() throws Exception {
        List<Boolean> finished = new ArrayList<>();
        PAOutbrainManager.fetchOutbrainRecommendations(app, "The bridge opens today, and more!", "http://news.example/1", "AR_1",
                (success, message) -> finished.add(success));
        Host.runUntil(() -> !finished.isEmpty());

        assertTrue(finished.get(0));
        List<PAArticle> kept = PAOutbrainManager.getRecentOutbrainRecommendations(app, 2);
        assertEquals("Ten walks by the river", kept.get(0).getTitle());
        assertFalse(kept.get(0).isExternal());
        assertEquals("Save on your next trip", kept.get(1).getTitle());
        assertTrue(kept.get(1).isExternal());
        assertEquals("ob_sdk", kept.get(1).getSystemSource());
        assertEquals("Travel Deals", kept.get(1).getPublisher());
        assertNull(PAOutbrainManager.getRecentOutbrainRecommendations(app, 3));

        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("OBSDK_ServerUrl", "http://127.0.0.1:1/utils/get");
        PAOutbrainManager.fetchOutbrainRecommendations(app, "Anything", "http://news.example/1", "AR_1",
                (success, message) -> finished.add(success));
        Host.runUntil(() -> finished.size() == 2);
        assertFalse(finished.get(1));
        assertNull(PAOutbrainManager.getRecentOutbrainRecommendations(app, 1));
    }
}
