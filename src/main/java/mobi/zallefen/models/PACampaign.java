package mobi.zallefen.models;

import org.json.JSONObject;

/**
 * The server's enrichment of a campaign: campaign_id, image_url, video_url, control_group (true: show only the
 * small view) and the template selected for this device.
 */
public class PACampaign {

    private final JSONObject json;

    public PACampaign(JSONObject json) {
        this.json = json != null ? json : new JSONObject();
    }

    public boolean isInitialized() {
        return json.has("campaign_id") && json.has("template");
    }

    public String getCampaignId() {
        return json.optString("campaign_id", null);
    }

    public String getImageUrl() {
        return json.optString("image_url", null);
    }

    public String getVideoUrl() {
        return json.optString("video_url", null);
    }

    public boolean isPartOfControlGroup() {
        return json.optBoolean("control_group");
    }

    public PATemplate getSelectedTemplate() {
        JSONObject template = json.optJSONObject("template");
        return template != null ? new PATemplate(template) : null;
    }

    public JSONObject toJSON() {
        return json;
    }
}
