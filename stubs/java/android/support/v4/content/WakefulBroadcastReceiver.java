package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the support library's WakefulBroadcastReceiver (not served here): starts the service with the intent,
 * marked as started wakefully; no wake lock is held.
 */
public abstract class WakefulBroadcastReceiver extends BroadcastReceiver {

    private static final String EXTRA_WAKE_LOCK_ID = "android.support.content.wakelockid";

    public static ComponentName startWakefulService(Context context, Intent intent) {
        intent.putExtra(EXTRA_WAKE_LOCK_ID, 1);
        return context.startService(intent);
    }

    /** @return whether the intent was started wakefully */
    public static boolean completeWakefulIntent(Intent intent) {
        return intent != null && intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0) != 0;
    }
}
