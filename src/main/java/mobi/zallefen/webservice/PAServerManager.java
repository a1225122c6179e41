package mobi.zallefen.webservice;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import mobi.zallefen.utils.PAConfig;
import mobi.zallefen.utils.PADeviceUtils;
import mobi.zallefen.utils.PALogger;
import mobi.zallefen.utils.PASharedData;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The ZalleFen server's calls. Each is a JSON POST of the SDK key, the device id and the call's data to
 * <server>/api/<call>, sent on its own thread; the listener is called on that thread.
 */
public class PAServerManager {

    private static final long REGISTRATION_INTERVAL = 24 * 60 * 60 * 1000L;

    /**
     * Registers the device with its push token, at most once a day under the same key unless KEY_LAST_REGISTERED_DATE
     * was reset to -1.
     */
    public static void register(String sdkKey, final Context context, final PASenderRegistrationListener listener) {
        final PASharedData sharedData = PASharedData.getInstance(context);
        long lastRegistered = sharedData.getPrefLong("KEY_LAST_REGISTERED_DATE", -1L);
        if (lastRegistered != -1L && System.currentTimeMillis() - lastRegistered < REGISTRATION_INTERVAL
                && sdkKey.equals(sharedData.getPrefString("KEY_LAST_REGISTERED_SDK_KEY", null))) {
            PALogger.log("Registered at " + lastRegistered + ", not again yet");
            listener.response(false);
            return;
        }
        JSONObject data = new JSONObject();
        put(data, "push_token", sharedData.getPrefString("KEY_PUSH_TOKEN", null));
        put(data, "os", "android");
        put(data, "os_version", android.os.Build.VERSION.RELEASE);
        send(context, sdkKey, "register", data, new PASenderListener() {
            @Override
            public void response(int statusCode, String errorMessage, JSONObject json) {
                boolean registered = statusCode / 100 == 2;
                if (registered) {
                    sharedData.setPrefLong("KEY_LAST_REGISTERED_DATE", System.currentTimeMillis());
                    sharedData.setPrefString("KEY_LAST_REGISTERED_SDK_KEY", sdkKey);
                }
                listener.response(registered);
            }
        });
    }

    public static void unRegister(String sdkKey, Context context, final PASenderRegistrationListener listener) {
        send(context, sdkKey, "unregister", new JSONObject(), new PASenderListener() {
            @Override
            public void response(int statusCode, String errorMessage, JSONObject json) {
                listener.response(statusCode / 100 == 2);
            }
        });
    }

    public static void updatePushToken(Context context, String sdkKey, String token, PASenderListener listener) {
        JSONObject data = new JSONObject();
        put(data, "push_token", token);
        send(context, sdkKey, "push_token", data, listener);
    }

    public static void getEnrichmentForCampaign(Context context, String sdkKey, String campaignId, String text, String notificationId, String url, PASenderListener listener) {
        JSONObject data = new JSONObject();
        put(data, "campaign_id", campaignId);
        put(data, "text", text);
        put(data, "notification_id", notificationId);
        put(data, "url", url);
        send(context, sdkKey, "enrichment", data, listener);
    }

    public static void getEnrichmentFeaturesForCampaign(Context context, String sdkKey, String campaignId, PASenderListener listener) {
        JSONObject data = new JSONObject();
        put(data, "campaign_id", campaignId);
        send(context, sdkKey, "enrichment_features", data, listener);
    }

    public static void reportClicks(String sdkKey, Context context, JSONArray events, PASenderListener listener) {
        JSONObject data = new JSONObject();
        put(data, "events", events);
        send(context, sdkKey, "clicks", data, listener);
    }

    public static void sendTestNotification(Context context, String sdkKey, String notificationId, PASenderListener listener) {
        JSONObject data = new JSONObject();
        put(data, "notification_id", notificationId);
        send(context, sdkKey, "test_notification", data, listener);
    }

    public static void sendEvents(Context context, String sdkKey, JSONArray events, PASenderListener listener) {
        JSONObject data = new JSONObject();
        put(data, "events", events);
        send(context, sdkKey, "events", data, listener);
    }

    /** Answers {config: {enabled, s_sim_th, priority}, internal_content: {articles: [...]}}. */
    public static void getSyncData(Context context, String sdkKey, PASenderListener listener) {
        send(context, sdkKey, "sync", new JSONObject(), listener);
    }

    /** tags: [{name, value}]. */
    public static void addTags(Context context, String sdkKey, JSONArray tags, PASenderListener listener) {
        JSONObject data = new JSONObject();
        put(data, "tags", tags);
        send(context, sdkKey, "tags/add", data, listener);
    }

    /** names: the tags' names. */
    public static void removeTags(Context context, String sdkKey, JSONArray names, PASenderListener listener) {
        JSONObject data = new JSONObject();
        put(data, "names", names);
        send(context, sdkKey, "tags/remove", data, listener);
    }

    /** Answers {tags: [{name, value}]}. */
    public static void getTags(Context context, String sdkKey, PASenderListener listener) {
        send(context, sdkKey, "tags", new JSONObject(), listener);
    }

    private static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (Exception e) {
            PALogger.logError("Could not add " + key + " to the request: " + e.getLocalizedMessage());
        }
    }

    private static void send(final Context context, String sdkKey, String call, final JSONObject data, final PASenderListener listener) {
        put(data, "sdk_key", sdkKey);
        final String url = PAConfig.getServerUrl(context) + "/api/" + call;
        new Thread(new Runnable() {
            @Override
            public void run() {
                put(data, "device_id", PADeviceUtils.getDeviceId(context));
                post(url, data.toString(), listener);
            }
        }).start();
    }

    /**
     * Posts the JSON body and gives the listener, when there is one, the answer.
     */
    static void post(String url, String body, PASenderListener listener) {
        int status = 0;
        String error = null;
        JSONObject answer = null;
        HttpURLConnection connection = null;
        try {
            PALogger.log("POST " + url);
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Content-Type", "application/json");
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();

            status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String text = "";
            if (in != null) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, read);
                }
                in.close();
                text = bytes.toString("UTF-8");
            }
            if (text.trim().startsWith("{")) {
                answer = new JSONObject(text);
            }
            if (status >= 400) {
                error = answer != null ? answer.optString("message", "server returned " + status) : "server returned " + status;
            }
        } catch (Exception e) {
            error = e.getLocalizedMessage();
            PALogger.logError("Request to " + url + " failed: " + error);
            if (connection != null) {
                connection.disconnect(); // and the streams left open
            }
        }
        if (listener != null) {
            listener.response(status, error, answer);
        }
    }
}
