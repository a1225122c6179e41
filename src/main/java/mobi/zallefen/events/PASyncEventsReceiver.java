/*
 * Handles a broadcast by checking that an SDK key is configured and, if one is, sending analytics
 * events through PAEventManager on a newly started thread instead of the thread onReceive runs on.
 */
package mobi.zallefen.events;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import mobi.zallefen.utils.PAGeneralUtils;
import mobi.zallefen.utils.PALogger;

public class PASyncEventsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        PALogger.log("PASyncEventsReceiver: onReceive");
        String sdkKey = PAGeneralUtils.getSdkKey(context);
        if (sdkKey == null || sdkKey.length() == 0){
            PALogger.logError("Can't find SDK key. Cannot get the sync configuration without it.");
            return;
        }


        // The application context is used because the started thread can keep running after
        // onReceive returns.
        final Context finalContext = context.getApplicationContext();

        Runnable runnable = new Runnable() {
            public void run() {
                PALogger.log("going to run on new thread: sendAnalyticsEvents");
                PAEventManager.sendAnalyticsEvents(finalContext);
            }
        };

        Thread t = new Thread(runnable);

        t.start();

    }
}
