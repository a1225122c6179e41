package mobi.zallefen.events;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An analytics event: a category, an action and a JSON value.
 */
public class PAEvent {

    private String category;
    private String action;
    private final JSONObject value = new JSONObject();

    public void setCategory(String category) {
        this.category = category;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void addObjectKeyValueToJsonValue(String key, Object object) {
        try {
            value.put(key, object);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void addLongKeyValueToJsonValue(String key, long number) {
        addObjectKeyValueToJsonValue(key, number);
    }

    public JSONObject toJSON() {
        try {
            return new JSONObject().put("category", category).put("action", action).put("value", value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
