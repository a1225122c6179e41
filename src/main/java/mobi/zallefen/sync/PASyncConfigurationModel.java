package mobi.zallefen.sync;

import android.content.Context;

import mobi.zallefen.utils.PASharedData;

import org.json.JSONObject;

/**
 * The configuration the server syncs to the device: whether ZalleFen shows its notifications (enabled), how alike a
 * recommendation's title may be to the notification's text (s_sim_th, 0 to 1) and the notifications' priority.
 */
public class PASyncConfigurationModel {

    private final PASharedData sharedData;

    public PASyncConfigurationModel(Context context) {
        sharedData = PASharedData.getInstance(context);
    }

    public boolean isEnabled() {
        return sharedData.getPrefBoolean("SYNC_ENABLED", true);
    }

    public double getS_sim_th() {
        return Double.parseDouble(sharedData.getPrefString("SYNC_S_SIM_TH", "0.8"));
    }

    public int getPriority() {
        return sharedData.getPrefInt("SYNC_PRIORITY", 0);
    }

    /** Keeps the configuration the server sent: {enabled, s_sim_th, priority}, each optional. */
    public void update(JSONObject config) {
        sharedData.setPrefBoolean("SYNC_ENABLED", config.optBoolean("enabled", isEnabled()));
        sharedData.setPrefString("SYNC_S_SIM_TH", String.valueOf(config.optDouble("s_sim_th", getS_sim_th())));
        sharedData.setPrefInt("SYNC_PRIORITY", config.optInt("priority", getPriority()));
    }
}
