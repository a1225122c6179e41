package mobi.zallefen.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.util.UUID;

public class PADeviceUtils {

    /**
     * The device's id: its ANDROID_ID, else an id of this install of the app (from its first install time).
     */
    public static String getDeviceId(Context context) {
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (PAStringUtils.isEmptyString(deviceId)) {
            long installed = 0;
            try {
                installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
            } catch (PackageManager.NameNotFoundException e) {
                PALogger.logError("Could not find the app's own package");
            }
            deviceId = UUID.nameUUIDFromBytes((context.getPackageName() + installed).getBytes()).toString();
        }
        return deviceId;
    }

    /**
     * The advertising id comes from Play services' advertising id client, which this app does not have: none.
     */
    public static String getAdvertisingId(Context context) {
        return "";
    }
}
