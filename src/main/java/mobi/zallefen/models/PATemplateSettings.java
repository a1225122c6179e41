package mobi.zallefen.models;

import org.json.JSONObject;

/**
 * A template's settings: theme (dark or light) and which parts of the notification to show.
 */
public class PATemplateSettings {

    private final JSONObject json;

    public PATemplateSettings(JSONObject json) {
        this.json = json;
    }

    public String getTheme() {
        return json.optString("theme", "light");
    }

    public boolean isShowSmallView() {
        return json.optBoolean("show_small_view", true);
    }

    public boolean isShowDragToExpand() {
        return json.optBoolean("show_drag_to_expand", true);
    }

    public boolean isShowSmallShareButton() {
        return json.optBoolean("show_small_share_button", false);
    }

    public boolean isShowBigShareButton() {
        return json.optBoolean("show_big_share_button", false);
    }

    public boolean isBuildWithoutMainImage() {
        return json.optBoolean("build_without_main_image", false);
    }
}
