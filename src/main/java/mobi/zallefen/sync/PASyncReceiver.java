package mobi.zallefen.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import mobi.zallefen.utils.PAGeneralUtils;
import mobi.zallefen.utils.PALogger;
import mobi.zallefen.webservice.PASenderListener;
import mobi.zallefen.webservice.PAServerManager;

import org.json.JSONObject;

/**
 * The sync alarm: gets the configuration and content from the server and keeps them.
 */
public class PASyncReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final Context appContext = context.getApplicationContext();
        String sdkKey = PAGeneralUtils.getSdkKey(appContext);
        if (sdkKey == null || sdkKey.length() == 0) {
            PALogger.logError("Can't find SDK key. Cannot sync without it.");
            return;
        }
        PAServerManager.getSyncData(appContext, sdkKey, new PASenderListener() {
            @Override
            public void response(int statusCode, String errorMessage, JSONObject json) {
                if (statusCode / 100 != 2 || json == null) {
                    PALogger.logError("Sync failed: " + errorMessage);
                    return;
                }
                if (json.has("config")) {
                    new PASyncConfigurationModel(appContext).update(json.optJSONObject("config"));
                }
                JSONObject content = json.optJSONObject("internal_content");
                if (content != null && content.has("articles")) {
                    new PASyncManager(appContext).updateInternalContentData(content.optJSONArray("articles"));
                }
            }
        });
    }
}
