package app.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

/** Changes a setting of the app's manifest meta-data for this run, as pointing an SDK at a stand-in server. */
public final class MetaData {

    private MetaData() {
    }

    public static void put(String name, String value) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString(name, value);
    }
}
