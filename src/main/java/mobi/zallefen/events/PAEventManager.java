package mobi.zallefen.events;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.util.ArrayList;

import mobi.zallefen.models.PAArticle;
import mobi.zallefen.models.PACampaign;
import mobi.zallefen.models.PAFeature;
import mobi.zallefen.models.PANotification;
import mobi.zallefen.models.PAPoll;
import mobi.zallefen.utils.PAGeneralUtils;
import mobi.zallefen.utils.PALogger;
import mobi.zallefen.utils.PASharedData;
import mobi.zallefen.webservice.PASenderListener;
import mobi.zallefen.webservice.PAServerManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the SDK's analytics events, keeps them in the preferences, and uploads them when the events alarm
 * (PASyncEventsReceiver) goes off. Click events are sent at once by their callers.
 */
public class PAEventManager {

    private static final String EVENTS_KEY = "ANALYTICS_EVENTS";
    private static final Object lock = new Object();

    public static void saveAnalyticsEvent(Context context, PAEvent event) {
        synchronized (lock) {
            JSONArray events = storedEvents(context);
            events.put(event.toJSON());
            PASharedData.getInstance(context).setPrefString(EVENTS_KEY, events.toString());
        }
    }

    private static JSONArray storedEvents(Context context) {
        try {
            return new JSONArray(PASharedData.getInstance(context).getPrefString(EVENTS_KEY, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /**
     * Uploads the stored events; those the server took are removed, the rest wait for the next time.
     */
    public static void sendAnalyticsEvents(final Context context) {
        final JSONArray events;
        synchronized (lock) {
            events = storedEvents(context);
        }
        if (events.length() == 0) {
            return;
        }
        PAServerManager.sendEvents(context, PAGeneralUtils.getSdkKey(context), events, new PASenderListener() {
            @Override
            public void response(int statusCode, String errorMessage, JSONObject json) {
                if (statusCode / 100 != 2) {
                    PALogger.logError("Could not upload events: " + errorMessage);
                    return;
                }
                synchronized (lock) {
                    JSONArray stored = storedEvents(context);
                    JSONArray left = new JSONArray();
                    for (int i = events.length(); i < stored.length(); i++) {
                        left.put(stored.opt(i));
                    }
                    PASharedData.getInstance(context).setPrefString(EVENTS_KEY, left.toString());
                }
            }
        });
    }

    private static PendingIntent eventsAlarmIntent(Context context) {
        return PendingIntent.getBroadcast(context, 0, new Intent(context, PASyncEventsReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** An hourly alarm that uploads the stored events. */
    public static void startEventsAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HOUR,
                AlarmManager.INTERVAL_HOUR, eventsAlarmIntent(context));
    }

    public static void clearEventsAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(eventsAlarmIntent(context));
    }

    /** A push event about a notification, with its campaign and template when it has them. */
    private static PAEvent pushEvent(String action, PANotification notification, PACampaign campaign, long timestamp) {
        PAEvent event = new PAEvent();
        event.setCategory("push");
        event.setAction(action);
        event.addObjectKeyValueToJsonValue("notification_id", notification.getNotificationId());
        event.addObjectKeyValueToJsonValue("campaign_id", campaign != null ? campaign.getCampaignId() : notification.getCampaignId());
        if (campaign != null && campaign.getSelectedTemplate() != null) {
            event.addObjectKeyValueToJsonValue("template_id", campaign.getSelectedTemplate().getTemplateId());
        }
        event.addLongKeyValueToJsonValue("timestamp", timestamp);
        return event;
    }

    public static PAEvent createClickOtherEvent(PANotification notification, PACampaign campaign, String viewType, long timestamp) {
        PAEvent event = pushEvent("click", notification, campaign, timestamp);
        event.addObjectKeyValueToJsonValue("view_type", viewType);
        return event;
    }

    public static PAEvent createClickShareEvent(PANotification notification, PACampaign campaign, String viewType, long timestamp) {
        PAEvent event = pushEvent("share", notification, campaign, timestamp);
        event.addObjectKeyValueToJsonValue("view_type", viewType);
        return event;
    }

    public static PAEvent createClickContentEvent(Context context, PANotification notification, PACampaign campaign, PAFeature feature, PAArticle article, long timestamp) {
        PAEvent event = pushEvent("content_click", notification, campaign, timestamp);
        event.addObjectKeyValueToJsonValue("feature_type", feature.getType());
        event.addObjectKeyValueToJsonValue("article", article.toJSON());
        return event;
    }

    public static PAEvent createClickActionButtonEvent(Context context, PANotification notification, PACampaign campaign, PAFeature feature, long timestamp) {
        PAEvent event = pushEvent("action_button_click", notification, campaign, timestamp);
        event.addObjectKeyValueToJsonValue("position", feature.getPosition());
        event.addObjectKeyValueToJsonValue("button_type", feature.getData() != null ? feature.getData().optString("type", null) : null);
        return event;
    }

    private static PAEvent pollEvent(String action, PANotification notification, PAPoll poll, String viewType, int answerPosition, long timestamp) {
        PAEvent event = pushEvent(action, notification, null, timestamp);
        event.addObjectKeyValueToJsonValue("poll_url", poll.getUrl());
        event.addObjectKeyValueToJsonValue("view_type", viewType);
        event.addObjectKeyValueToJsonValue("answer_position", answerPosition);
        return event;
    }

    public static PAEvent createClickPollEvent(Context context, PANotification notification, PAPoll poll, String viewType, int answerPosition, long timestamp) {
        return pollEvent("poll_click", notification, poll, viewType, answerPosition, timestamp);
    }

    public static PAEvent createPollVoteEvent(Context context, PANotification notification, PAPoll poll, String viewType, int answerPosition, long timestamp) {
        return pollEvent("poll_vote", notification, poll, viewType, answerPosition, timestamp);
    }

    public static void reportPushReceivedEvent(Context context, PANotification notification, PACampaign campaign, long timestamp) {
        saveAnalyticsEvent(context, pushEvent("received", notification, campaign, timestamp));
    }

    public static void reportPushFeaturesViewEvent(Context context, PANotification notification, PACampaign campaign, ArrayList<PAArticle> articles, long timestamp) {
        PAEvent event = pushEvent("features_view", notification, campaign, timestamp);
        JSONArray shown = new JSONArray();
        for (int i = 0; articles != null && i < articles.size(); i++) {
            shown.put(articles.get(i).getUrl());
        }
        event.addObjectKeyValueToJsonValue("articles", shown);
        saveAnalyticsEvent(context, event);
    }

    public static void reportPollView(Context context, PANotification notification, PAPoll poll, long timestamp) {
        saveAnalyticsEvent(context, pollEvent("poll_view", notification, poll, "default", -1, timestamp));
    }
}
