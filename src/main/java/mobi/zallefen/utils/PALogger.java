package mobi.zallefen.utils;

import android.util.Log;

public class PALogger {

    private static final String TAG = "ZalleFen";

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void logError(String message) {
        Log.e(TAG, message);
    }
}
