package mobi.zallefen.external;

import android.os.Bundle;

import mobi.zallefen.utils.PAGeneralUtils;

import org.json.JSONObject;

/**
 * What PushWoosh's push handler takes: the push message as a JSON object.
 */
public class PAPushWooshManager {

    public static JSONObject bundleToJSON(Bundle bundle) {
        return PAGeneralUtils.bundleAsJsonArray(bundle).optJSONObject(0);
    }
}
