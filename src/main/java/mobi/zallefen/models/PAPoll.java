package mobi.zallefen.models;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A poll pushed in a notification: its question, page, article, layout, theme, image and answers.
 */
public class PAPoll {

    private final JSONObject json;

    public PAPoll(JSONObject json) {
        this.json = json;
    }

    public String getUrl() {
        return json.optString("url", null);
    }

    public String getArticleUrl() {
        return json.optString("article_url", null);
    }

    public String getText() {
        return json.optString("text", null);
    }

    /** poll_images, poll_text or poll_text_wide_image. */
    public String getLayoutId() {
        return json.optString("layout_id", null);
    }

    public String getTheme() {
        return json.optString("theme", "light");
    }

    public String getImageUrl() {
        return json.optString("image_url", null);
    }

    public List<PAPollAnswer> getAnswers() {
        List<PAPollAnswer> answers = new ArrayList<PAPollAnswer>();
        JSONArray array = json.optJSONArray("answers");
        for (int i = 0; array != null && i < array.length(); i++) {
            answers.add(new PAPollAnswer(array.optJSONObject(i)));
        }
        return answers;
    }

    public JSONObject toJSON() {
        return json;
    }
}
