package com.onesignal;

import android.content.Context;

import org.json.JSONArray;

/**
 * Stand-in for the OneSignal SDK (not served here as a jar), with the one call ZalleFen makes when an app uses
 * OneSignal for its pushes: counting a notification opened, here only logged. This app does not use OneSignal.
 */
public class OneSignal {

    public static void handleNotificationOpen(Context context, JSONArray data, boolean fromAlert) {
        android.util.Log.i("OneSignal", "Notification opened: " + data);
    }
}
