package mobi.zallefen.models;

import org.json.JSONObject;

/**
 * A template's feature: its type (content_feed, external_content, custom_feed, action_button, no_enrich), its data
 * and its position.
 */
public class PAFeature {

    private final JSONObject json;

    public PAFeature(JSONObject json) {
        this.json = json;
    }

    public String getType() {
        return json.optString("type", null);
    }

    public JSONObject getData() {
        return json.optJSONObject("data");
    }

    public int getPosition() {
        return json.optInt("position");
    }
}
