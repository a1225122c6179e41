package mobi.zallefen.external;

import android.app.Activity;
import android.os.Bundle;

import mobi.zallefen.utils.PALogger;

/**
 * PushBots counts the pushes opened itself, from its own handler: nothing is sent from here.
 */
public class PAPushBotsManager {

    public static void reportPushOpen(Activity activity, Bundle bundle) {
        PALogger.log("Push opened, counted by PushBots: " + bundle);
    }
}
