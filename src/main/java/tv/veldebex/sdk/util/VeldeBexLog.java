package tv.veldebex.sdk.util;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log; every message goes out under the one "VeldeBex" tag, so a
 * single logcat filter catches all SDK output.
 */
public class VeldeBexLog {

	private final static String LOG_TAG = "VeldeBex";

	public static void debug(String message) {
		Log.d(LOG_TAG, message);
	}

	public static void warn(String message) {
		Log.w(LOG_TAG, message);
	}

	public static void info(String message) {
		Log.i(LOG_TAG, message);
	}

	public static void error(String message) {
		Log.e(LOG_TAG, message);
	}
	
    /**
     * Logs a message in the verbose log category
     * @param msg message to log
     */
    public static void verbose(String msg)
    {
    	Log.v(LOG_TAG, msg);
    }
    
    /**
     * Returns true if debug messages are enabled.
     */
    public static boolean isDebugEnabled() {
    	// Always true, so callers that check this can never switch debug output off.
    	return true;
    }

}
