package mobi.zallefen.models;

import org.json.JSONObject;

public class PAPollAnswer {

    private final JSONObject json;

    public PAPollAnswer(JSONObject json) {
        this.json = json;
    }

    public String getText() {
        return json.optString("text", null);
    }

    public String getImageUrl() {
        return json.optString("image_url", null);
    }

    public JSONObject toJSON() {
        return json;
    }
}
