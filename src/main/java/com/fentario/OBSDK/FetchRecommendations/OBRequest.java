package com.fentario.OBSDK.FetchRecommendations;

/**
 * A request for the recommendations of a widget on a page.
 */
public class OBRequest {
    private final String url;
    private final String widgetId;
    private final int idx;

    public OBRequest(String url, String widgetId) {
        this.url = url;
        this.widgetId = widgetId;
        this.idx = 0;
    }

    public String getUrl() {
        return url;
    }

    public String getWidgetId() {
        return widgetId;
    }

    public int getIdx() {
        return idx;
    }
}
