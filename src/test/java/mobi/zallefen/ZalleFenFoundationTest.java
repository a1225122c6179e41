package mobi.zallefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;

import app.main.Host;

import java.util.ArrayList;
import java.util.List;

import mobi.zallefen.exceptions.PANotificationMissingIdException;
import mobi.zallefen.models.PAArticle;
import mobi.zallefen.models.PACampaign;
import mobi.zallefen.models.PANotification;
import mobi.zallefen.models.PAPoll;
import mobi.zallefen.models.PATemplate;
import mobi.zallefen.notifications.PANotificationUtils;
import mobi.zallefen.utils.PADeviceUtils;
import mobi.zallefen.utils.PAGeneralUtils;
import mobi.zallefen.utils.PASharedData;
import mobi.zallefen.utils.PAStringUtils;
import mobi.zallefen.webservice.PASenderListener;
import mobi.zallefen.webservice.PASenderRegistrationListener;
import mobi.zallefen.webservice.PAServerManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZalleFenFoundationTest {

    private Host host;
    private Application app;

    @Before
    public void startHost() throws Exception {
        host = new Host();
        app = host.app;
    }

    @After
    public void stopHost() {
        host.stop();
    }

    /** A server call's answer: status, error and JSON, once it came. */
    private static class Answer implements PASenderListener {
        volatile Integer status;
        volatile String error;
        volatile JSONObject json;

        @Override
        public void response(int statusCode, String errorMessage, JSONObject json) {
            this.error = errorMessage;
            this.json = json;
            this.status = statusCode;
        }

        Answer await() throws InterruptedException {
            Host.runUntil(() -> status != null);
            return this;
        }
    }

    @Test
    public void aPushMessageBecomesANotificationThatSurvivesItsJsonTrip() throws Exception {
        Bundle push = new Bundle();
        push.putString("title", "Breaking");
        push.putString("message", "The bridge opens today");
        push.putString("pa", "{\"campaign_id\":\"camp1\",\"notification_id\":\"n42\",\"url\":\"http://news.example/1\",\"sound\":\"silent\"}");
        assertTrue(PANotification.bundleContainsPANotification(push));
        assertFalse(PANotification.bundleContainsPANotification(new Bundle()));

        PANotification notification = new PANotification(push);
        PANotification again = new PANotification(new JSONObject(notification.toJSON().toString()));
        assertEquals("default", again.getType());
        assertEquals("Breaking", again.getTitle());
        assertEquals("The bridge opens today", again.getText());
        assertEquals("camp1", again.getCampaignId());
        assertEquals("n42", again.getNotificationId());
        assertEquals("silent", again.getSound());
        assertNull(again.getImageUrl());
        assertEquals(notification.getInternalNotificationId(), again.getInternalNotificationId());
        assertEquals("n42".hashCode(), again.getInternalNotificationId());
    }

    @Test
    public void campaignsTemplatesArticlesAndPollsReadWhatTheServerSendsAndRoundTrip() throws Exception {
        JSONObject sent = new JSONObject().put("campaign_id", "camp2").put("template", new JSONObject()
                .put("template_id", "t2").put("layout_id", "buttons_side")
                .put("settings", new JSONObject().put("theme", "dark"))
                .put("translations", new JSONObject().put("share_prefix", "See:"))
                .put("features", new JSONArray()
                        .put(new JSONObject().put("type", "content_feed").put("position", 1))
                        .put(new JSONObject().put("type", "action_button").put("position", 3)
                                .put("data", new JSONObject().put("type", "share")))));
        PACampaign campaign = new PACampaign(new JSONObject(new PACampaign(sent).toJSON().toString()));
        assertTrue(campaign.isInitialized());
        assertFalse(campaign.isPartOfControlGroup());
        PATemplate template = campaign.getSelectedTemplate();
        assertEquals("buttons_side", template.getLayoutId());
        assertEquals("dark", template.getSettings().getTheme());
        assertTrue(template.getSettings().isShowSmallView());
        assertEquals("See:", template.getTranslation("share_prefix"));
        assertNull(template.getTranslation("share_subject"));
        assertEquals("share", template.getFeatureByPosition(3).getData().getString("type"));
        assertEquals("content_feed", template.getFeatureByPosition(2).getType()); // an article's position in the feed
        assertFalse(new PACampaign(null).isInitialized());

        PAArticle article = new PAArticle();
        article.setTitle("Outbrain pick");
        article.setUrl("http://paid.example/1");
        article.setExternal(true);
        article.setSystemSource("ob_sdk");
        PAArticle read = new PAArticle(new JSONObject(article.toJSON().toString()));
        assertEquals("Outbrain pick", read.getTitle());
        assertTrue(read.isExternal());
        assertEquals("ob_sdk", read.getSystemSource());
        assertEquals("article", read.getMediaType());
        assertFalse(read.isShouldOpenInBrowser());

        PAPoll poll = new PAPoll(new JSONObject("{\"text\":\"Tea or coffee?\",\"layout_id\":\"poll_text\","
                + "\"answers\":[{\"text\":\"Tea\"},{\"text\":\"Coffee\",\"image_url\":\"http://img.example/c.png\"}]}"));
        PAPoll pollRead = new PAPoll(new JSONObject(poll.toJSON().toString()));
        assertEquals("Tea or coffee?", pollRead.getText());
        assertEquals("light", pollRead.getTheme());
        assertEquals("Coffee", pollRead.getAnswers().get(1).getText());
        assertEquals("http://img.example/c.png", pollRead.getAnswers().get(1).getImageUrl());
    }

    @Test
    public void settingsComeFromTheAppsCustomValuesElseTheManifest() throws Exception {
        assertEquals("zallefen-app-key", PAGeneralUtils.getSdkKey(app));
        assertEquals("pa:123456789012", PAGeneralUtils.getSenderId(app));
        PASharedData.getInstance(app).setPrefString("CUSTOM_SDK_KEY", "other-key");
        PASharedData.getInstance(app).setPrefString("CUSTOM_SENDER_ID", "pa:99");
        assertEquals("other-key", PAGeneralUtils.getSdkKey(app));
        assertEquals("pa:99", PAGeneralUtils.getSenderId(app));
        PASharedData.getInstance(app).setPrefString("CUSTOM_SDK_KEY", null);
        assertEquals("zallefen-app-key", PAGeneralUtils.getSdkKey(app));

        assertEquals(0, PAGeneralUtils.getCurrentPushProvider()); // native GCM, whatever the stand-ins
        assertEquals(PADeviceUtils.getDeviceId(app), PADeviceUtils.getDeviceId(app));
        assertThrows(PANotificationMissingIdException.class, () -> PANotificationUtils.getIdentifier("no_such_layout", "layout", app));
        assertEquals(1.0, PAStringUtils.similarity("Bridge opens", "bridge opens"), 0);
        assertEquals(0.75, PAStringUtils.similarity("abcd", "abed"), 1e-9);
        assertTrue(PAStringUtils.isEmptyString(" "));
    }

    @Test
    public void registrationIsSentOnceADayUnlessReset() throws Exception {
        List<Boolean> sent = new ArrayList<>();
        PASenderRegistrationListener listener = sent::add;
        // the app's start registers the device first
        Host.runUntil(() -> PASharedData.getInstance(app).getPrefLong("KEY_LAST_REGISTERED_DATE", -1L) != -1L);
        PASharedData.getInstance(app).setPrefLong("KEY_LAST_REGISTERED_DATE", -1L);
        PASharedData.getInstance(app).setPrefString("KEY_PUSH_TOKEN", "token-1");

        PAServerManager.register("zallefen-app-key", app, listener);
        Host.runUntil(() -> sent.size() == 1);
        PAServerManager.register("zallefen-app-key", app, listener);
        Host.runUntil(() -> sent.size() == 2);
        PASharedData.getInstance(app).setPrefLong("KEY_LAST_REGISTERED_DATE", -1L);
        PAServerManager.unRegister("zallefen-app-key", app, listener);
        Host.runUntil(() -> sent.size() == 3);
        PAServerManager.register("zallefen-app-key", app, listener);
        Host.runUntil(() -> sent.size() == 4);

        assertEquals(List.of(true, false, true, true), sent);
        assertTrue(host.zalleFen.devices.get(PADeviceUtils.getDeviceId(app)).registered);
        assertEquals("token-1", host.zalleFen.devices.get(PADeviceUtils.getDeviceId(app)).pushToken);
    }

    @Test
    public void serverCallsAnswerFromWhatTheServerHoldsAndFailWithAStatus() throws Exception {
        Answer token = new Answer();
        PAServerManager.updatePushToken(app, "zallefen-app-key", "token-2", token);
        assertEquals(Integer.valueOf(200), token.await().status);
        assertEquals("token-2", host.zalleFen.devices.get(PADeviceUtils.getDeviceId(app)).pushToken);

        Answer enrichment = new Answer();
        PAServerManager.getEnrichmentForCampaign(app, "zallefen-app-key", "camp1", "text", "n1", "http://news.example/", enrichment);
        assertEquals("content_with_two", new PACampaign(enrichment.await().json).getSelectedTemplate().getLayoutId());
        Answer features = new Answer();
        PAServerManager.getEnrichmentFeaturesForCampaign(app, "zallefen-app-key", "camp1", features);
        assertEquals(3, features.await().json.getJSONObject("internal_content").getJSONArray("articles").length());

        Answer clicks = new Answer();
        PAServerManager.reportClicks("zallefen-app-key", app, new JSONArray().put(new JSONObject().put("action", "click")), clicks);
        clicks.await();
        assertEquals("click", host.zalleFen.clicks.get(0).getString("action"));

        Answer unknownCampaign = new Answer();
        PAServerManager.getEnrichmentForCampaign(app, "zallefen-app-key", "nope", "text", "n1", null, unknownCampaign);
        assertEquals(Integer.valueOf(404), unknownCampaign.await().status);
        assertEquals("no such campaign", unknownCampaign.error);
        Answer refused = new Answer();
        PAServerManager.sendTestNotification(app, "stranger-key", "n1", refused);
        assertEquals(Integer.valueOf(403), refused.await().status);
        host.zalleFen.stop();
        Answer unreachable = new Answer();
        PAServerManager.sendTestNotification(app, "zallefen-app-key", "n1", unreachable);
        assertEquals(Integer.valueOf(0), unreachable.await().status);
        assertTrue(unreachable.error != null);
    }
}
