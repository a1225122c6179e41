/*
 * Broadcast receiver whose only action is to write one debug log line; it reads neither the intent
 * nor the context.
 */
package net.tornetro.sdk.utils;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class UpgradeReceiver extends BroadcastReceiver {
    @Override
    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    public void onReceive(Context context, Intent intent) {
        Log.d("UpgradeReceiver","UpgradeReceiver detected new installation of our app");
    }

}
