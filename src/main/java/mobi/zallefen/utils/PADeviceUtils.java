package mobi.zallefen.utils;

import android.content.Context;
import android.provider.Settings;

import java.util.UUID;

public class PADeviceUtils {

    /**
     * The device's id: its ANDROID_ID, else an id made once and kept.
     */
    public static synchronized String getDeviceId(Context context) {
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (PAStringUtils.isEmptyString(deviceId)) {
            PASharedData sharedData = PASharedData.getInstance(context);
            deviceId = sharedData.getPrefString("DEVICE_ID", null);
            if (deviceId == null) {
                deviceId = UUID.randomUUID().toString();
                sharedData.setPrefString("DEVICE_ID", deviceId);
            }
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
