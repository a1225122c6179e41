package com.groboot.zallefen;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

/**
 * Stand-in for the Groboot push SDK's PushManager (not served here), with what ZalleFen asks of it when an app uses
 * Groboot for its pushes: the app token (the app's groboot_app_token meta-data) and the device id. This app does
 * not use Groboot.
 */
public class PushManager {

    private final Context context;

    private PushManager(Context context) {
        this.context = context;
    }

    public static PushManager getInstance(Context context) {
        return new PushManager(context.getApplicationContext());
    }

    public String getZalleFenAppToken() {
        try {
            return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getString("groboot_app_token");
        } catch (Exception e) {
            return null;
        }
    }

    public String getDeviceId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
