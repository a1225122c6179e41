package mobi.zallefen.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An article recommended in a notification: from the server's content, a custom feed, or Outbrain.
 */
public class PAArticle {

    private final JSONObject json;

    public PAArticle() {
        this(new JSONObject());
    }

    public PAArticle(JSONObject json) {
        this.json = json;
    }

    private void put(String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void setAlId(String alId) {
        put("al_id", alId);
    }

    /** An external (paid) article. */
    public boolean isExternal() {
        return json.optBoolean("external");
    }

    public void setExternal(boolean external) {
        put("external", external);
    }

    public void setNotId(String notId) {
        put("not_id", notId);
    }

    public String getThumbUrl() {
        return json.optString("thumb_url", null);
    }

    public void setThumbUrl(String thumbUrl) {
        put("thumb_url", thumbUrl);
    }

    public String getTitle() {
        return json.optString("title", null);
    }

    public void setTitle(String title) {
        put("title", title);
    }

    public String getUrl() {
        return json.optString("url", null);
    }

    public void setUrl(String url) {
        put("url", url);
    }

    public String getPublisher() {
        return json.optString("publisher", null);
    }

    public void setPublisher(String publisher) {
        put("publisher", publisher);
    }

    public String getSystemSource() {
        return json.optString("system_source", "");
    }

    public void setSystemSource(String systemSource) {
        put("system_source", systemSource);
    }

    /** article or video. */
    public String getMediaType() {
        return json.optString("media_type", "article");
    }

    public boolean isShouldOpenInBrowser() {
        return json.optBoolean("open_in_browser");
    }

    public JSONObject toJSON() {
        return json;
    }
}
