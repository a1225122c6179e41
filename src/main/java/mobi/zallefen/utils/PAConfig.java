package mobi.zallefen.utils;

import android.content.Context;
import android.os.Build;

public class PAConfig {

    /**
     * The ZalleFen server's base URL: the app's ZalleFen_ServerUrl meta-data.
     */
    public static String getServerUrl(Context context) {
        return PAGeneralUtils.getStringFromMetaDataByKey("ZalleFen_ServerUrl", context);
    }

    /**
     * What this device's Android offers; ZalleFen supports Android 4.1 and up.
     */
    public static class PADeviceCapabilities {
        public static final boolean PA_AVAILABLE = Build.VERSION.SDK_INT >= 16;
        public static final boolean PA_NOTIFICATION_PRIORITY = Build.VERSION.SDK_INT >= 16;
        public static final boolean PA_SUPPORT_BIG_TEXT_STYLE = Build.VERSION.SDK_INT >= 16;
        public static final boolean PA_SUPPORT_BIG_CONTENT_VIEW = Build.VERSION.SDK_INT >= 16;
        public static final boolean PA_NOTIFICATION_ICON_BACKGROUND_COLOR = Build.VERSION.SDK_INT >= 21;
    }
}
