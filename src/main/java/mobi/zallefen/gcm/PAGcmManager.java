package mobi.zallefen.gcm;

import android.content.Context;
import android.content.Intent;

import mobi.zallefen.utils.PAGeneralUtils;
import mobi.zallefen.utils.PALogger;
import mobi.zallefen.utils.PASharedData;

/**
 * Gets the device a GCM push token, or gives it up, through PARegistrationIntentService.
 */
public class PAGcmManager {

    private static final long TOKEN_REFRESH_INTERVAL = 7 * 24 * 60 * 60 * 1000L;

    /**
     * Registers unless a token for the same sender id was reported in the last week (enablePush resets
     * GCM_TOKEN_LAST_UPDATE to -1).
     */
    public static void register(Context context) {
        PASharedData sharedData = PASharedData.getInstance(context);
        String senderId = PAGeneralUtils.getSenderId(context);
        if (senderId != null && !senderId.equals(sharedData.getPrefString("GCM_TOKEN_SENDER_ID", null))) {
            sharedData.setPrefString("GCM_TOKEN_SENDER_ID", senderId);
            sharedData.setPrefLong("GCM_TOKEN_LAST_UPDATE", -1L);
        }
        long lastUpdate = sharedData.getPrefLong("GCM_TOKEN_LAST_UPDATE", -1L);
        if (sharedData.getPrefString("GCM_TOKEN", null) != null && lastUpdate != -1L
                && System.currentTimeMillis() - lastUpdate < TOKEN_REFRESH_INTERVAL) {
            PALogger.log("GCM token reported at " + lastUpdate + ", not again yet");
            return;
        }
        start(context, "register");
    }

    public static void unregister(Context context) {
        start(context, "unregister");
    }

    private static void start(Context context, String action) {
        context.startService(new Intent(context, PARegistrationIntentService.class).putExtra("PAAction", action));
    }
}
