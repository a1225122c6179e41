package mobi.zallefen.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;

public class PAGeneralUtils {

    /**
     * The push providers ZalleFen can hand its statistics to, each known by a class of its SDK, by provider code.
     * An app with none of them uses native GCM (0).
     */
    private static final String[][] PUSH_PROVIDER_CLASSES = {
            {"1", "com.pushwoosh.PushHandlerActivity"},
            {"2", "com.groboot.zallefen.PushReceiver"},
            {"3", "com.plugin.gcm.PushHandlerActivity"},
            {"4", "com.parse.ParsePushBroadcastReceiver"},
            {"5", "com.localytics.android.PushReceiver"},
            {"7", "com.adobe.phonegap.push.PushHandlerActivity"},
            {"8", "com.onesignal.GcmBroadcastReceiver"},
            {"9", "com.pushbots.push.Pushbots"},
    };

    /** The SDK key: the one the app set (setCustomSdkKey), else the manifest's ZalleFen_SdkKey meta-data. */
    public static String getSdkKey(Context context) {
        String sdkKey = PASharedData.getInstance(context).getPrefString("CUSTOM_SDK_KEY", null);
        return PAStringUtils.isEmptyString(sdkKey) ? getStringFromMetaDataByKey("ZalleFen_SdkKey", context) : sdkKey;
    }

    /** The GCM sender id, as pa:<id>: the one the app set (setCustomSenderId), else the manifest's ZalleFen_SenderId meta-data. */
    public static String getSenderId(Context context) {
        String senderId = PASharedData.getInstance(context).getPrefString("CUSTOM_SENDER_ID", null);
        return PAStringUtils.isEmptyString(senderId) ? getStringFromMetaDataByKey("ZalleFen_SenderId", context) : senderId;
    }

    public static String getApplicationName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    private static Bundle getMetaData(Context context) {
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData != null ? metaData : new Bundle();
        } catch (PackageManager.NameNotFoundException e) {
            return new Bundle();
        }
    }

    public static String getStringFromMetaDataByKey(String key, Context context) {
        return getMetaData(context).getString(key);
    }

    public static int getResourceFromMetaDataByKey(String key, Context context) {
        return getMetaData(context).getInt(key);
    }

    public static int getDrawableByName(String name, Context context) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    public static boolean isOutbrainSDKInstalled() {
        return isClassAvailable("com.fentario.OBSDK.Outbrain");
    }

    public static int getCurrentPushProvider() {
        for (String[] provider : PUSH_PROVIDER_CLASSES) {
            if (isClassAvailable(provider[1])) {
                return Integer.parseInt(provider[0]);
            }
        }
        return 0;
    }

    private static boolean isClassAvailable(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /** Whether the app with that package is installed. */
    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isActivityAvailableForIntent(Context context, Intent intent) {
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    public static boolean isPermissionAvailable(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** The bundle as one JSON object in an array. */
    public static JSONArray bundleAsJsonArray(Bundle bundle) {
        JSONObject object = new JSONObject();
        for (String key : bundle.keySet()) {
            try {
                object.put(key, JSONObject.wrap(bundle.get(key)));
            } catch (Exception e) {
                PALogger.logError("Could not add " + key + " to JSON: " + e.getLocalizedMessage());
            }
        }
        return new JSONArray().put(object);
    }
}
