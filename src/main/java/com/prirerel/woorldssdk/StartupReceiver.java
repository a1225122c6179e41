/*
 * Starts the service from the manifest key on any broadcast it receives, unless an earlier
 * stopService saved the stopped flag; it starts the service but never binds it.
 */
package com.prirerel.woorldssdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class StartupReceiver extends BroadcastReceiver {
    private static String TAG = "StartupReceiver";
	
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!PrirerelSDK.isServiceStopped(context)) {
            Log.i(TAG, "Launching PrirerelRemoteService on startup");
            PrirerelSDK.startService(context);
        } else {
            Log.i(TAG, "Service is stopped, skipping launch at boot");
        }
    }
}
