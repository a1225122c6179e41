package com.fentario.OBSDK.Entities;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The recommendations server's answer: {"documents": [document, ...]}, in order.
 */
public class OBRecommendationsResponse {
    private final List<OBRecommendation> recommendations = new ArrayList<OBRecommendation>();

    public OBRecommendationsResponse(JSONObject json) {
        JSONArray documents = json.optJSONArray("documents");
        for (int i = 0; documents != null && i < documents.length(); i++) {
            recommendations.add(new OBRecommendation(documents.optJSONObject(i)));
        }
    }

    public List<OBRecommendation> getAll() {
        return recommendations;
    }

    public OBRecommendation get(int index) {
        return recommendations.get(index);
    }
}
