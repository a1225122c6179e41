package mobi.zallefen.models;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * A push notification. A ZalleFen push message carries its title and text under "title" and "message", and
 * the rest as a JSON string under "pa": type (default, campaign or poll; default when absent), campaign_id,
 * notification_id, url, image, video, sound, intent (the activity to open) and, for a poll, d.
 */
public class PANotification {

    private final JSONObject json;

    public PANotification(Bundle bundle) {
        json = new JSONObject();
        try {
            JSONObject pa = new JSONObject(bundle.getString("pa"));
            json.put("title", bundle.getString("title"));
            json.put("text", bundle.getString("message"));
            json.put("type", pa.optString("type", "default"));
            json.put("campaign_id", pa.optString("campaign_id", null));
            json.put("notification_id", pa.optString("notification_id", null));
            json.put("url", pa.optString("url", null));
            json.put("image_url", pa.optString("image", null));
            json.put("video_url", pa.optString("video", null));
            json.put("sound", pa.optString("sound", null));
            json.put("launch_intent", pa.optString("intent", null));
        } catch (JSONException e) {
            throw new IllegalArgumentException("Not a ZalleFen message: " + e.getMessage(), e);
        }
        // the id it is shown and cancelled under, kept with it
        String notificationId = getNotificationId();
        putString("internal_id", String.valueOf(notificationId != null ? notificationId.hashCode() : (int) System.currentTimeMillis()));
    }

    public PANotification(JSONObject json) {
        this.json = json;
    }

    /** Whether the message is ZalleFen's: its "pa" is a JSON object. */
    public static boolean bundleContainsPANotification(Bundle bundle) {
        String pa = bundle != null ? bundle.getString("pa") : null;
        try {
            return pa != null && new JSONTokener(pa).nextValue() instanceof JSONObject;
        } catch (JSONException e) {
            return false;
        }
    }

    private void putString(String key, String value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String getTitle() {
        return json.optString("title", null);
    }

    public void setTitle(String title) {
        putString("title", title);
    }

    public String getText() {
        return json.optString("text", null);
    }

    public String getType() {
        return json.optString("type", "default");
    }

    public String getCampaignId() {
        return json.optString("campaign_id", null);
    }

    public void setCampaignId(String campaignId) {
        putString("campaign_id", campaignId);
    }

    public String getNotificationId() {
        return json.optString("notification_id", null);
    }

    public String getUrl() {
        return json.optString("url", null);
    }

    public String getImageUrl() {
        return json.optString("image_url", null);
    }

    public void setImageUrl(String imageUrl) {
        putString("image_url", imageUrl);
    }

    public String getVideoUrl() {
        return json.optString("video_url", null);
    }

    public void setVideoUrl(String videoUrl) {
        putString("video_url", videoUrl);
    }

    public String getSound() {
        return json.optString("sound", null);
    }

    public String getLaunchIntentClassName() {
        return json.optString("launch_intent", null);
    }

    public int getInternalNotificationId() {
        return json.optInt("internal_id");
    }

    public JSONObject toJSON() {
        return json;
    }
}
