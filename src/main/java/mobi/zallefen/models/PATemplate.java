package mobi.zallefen.models;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * How a campaign's notification looks: template_id, layout_id, settings, translations (texts by key) and its
 * features, each at a position.
 */
public class PATemplate {

    private final JSONObject json;

    public PATemplate(JSONObject json) {
        this.json = json;
    }

    public String getTemplateId() {
        return json.optString("template_id", null);
    }

    public String getLayoutId() {
        return json.optString("layout_id", null);
    }

    public PATemplateSettings getSettings() {
        JSONObject settings = json.optJSONObject("settings");
        return new PATemplateSettings(settings != null ? settings : new JSONObject());
    }

    public String getTranslation(String key) {
        JSONObject translations = json.optJSONObject("translations");
        return translations != null ? translations.optString(key, null) : null;
    }

    public ArrayList<PAFeature> getFeatures() {
        ArrayList<PAFeature> features = new ArrayList<PAFeature>();
        JSONArray array = json.optJSONArray("features");
        for (int i = 0; array != null && i < array.length(); i++) {
            features.add(new PAFeature(array.optJSONObject(i)));
        }
        return features;
    }

    /**
     * The feature at that position; a content feed is one feature for all its articles' positions, so with none
     * at the position, the first feature.
     */
    public PAFeature getFeatureByPosition(int position) {
        ArrayList<PAFeature> features = getFeatures();
        for (PAFeature feature : features) {
            if (feature.getPosition() == position) {
                return feature;
            }
        }
        return features.isEmpty() ? null : features.get(0);
    }
}
