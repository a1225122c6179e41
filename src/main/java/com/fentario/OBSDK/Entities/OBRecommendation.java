package com.fentario.OBSDK.Entities;

import org.json.JSONObject;

/**
 * A recommended document: its title (content), url, source, thumbnail, and whether it is paid.
 */
public class OBRecommendation {
    private final JSONObject json;

    public OBRecommendation(JSONObject json) {
        this.json = json;
    }

    public String getContent() {
        return json.optString("content", null);
    }

    public String getUrl() {
        return json.optString("url", null);
    }

    public String getSourceName() {
        return json.optString("source_name", null);
    }

    public boolean isPaid() {
        return json.optBoolean("paid");
    }

    public OBThumbnail getThumbnail() {
        JSONObject thumbnail = json.optJSONObject("thumbnail");
        return new OBThumbnail(thumbnail != null ? thumbnail.optString("url", null) : null);
    }
}
