package mobi.zallefen.external;

import android.content.Intent;

import mobi.zallefen.utils.PALogger;

/**
 * Reports a push opened to Parse Analytics, when the app uses Parse.
 */
public class PAParseManager {

    public static void reportPushOpened(Intent intent) {
        try {
            Class.forName("com.parse.ParseAnalytics").getMethod("trackAppOpenedInBackground", Intent.class).invoke(null, intent);
        } catch (Exception e) {
            PALogger.logError("Could not report the push to Parse: " + e);
        }
    }
}
