package com.localytics.android;

import android.content.Intent;

/**
 * Stand-in for the Localytics SDK (not served here), with the one call ZalleFen makes when an app uses Localytics
 * for its pushes: counting a push opened, here only logged. This app does not use Localytics.
 */
public class Localytics {

    public static void handlePushNotificationOpened(Intent intent) {
        android.util.Log.i("Localytics", "Push opened: " + intent);
    }
}
