package net.tornetro.sdk.utils.versions;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.tornetro.sdk.utils.Logger;
import net.tornetro.sdk.utils.TornetroPreferences;

@Singleton
public class VersionTracker {
    private final PackageManager packageManager;
    private final Context context;
    private final int versionCode;
    private final VersionStore store;


    @Inject
    public VersionTracker(PackageManager packageManager, Context context, TornetroPreferences prefs) {
        this.packageManager = packageManager;
        this.context = context;
        // Must be read before the store is built, since the store captures it as the current
        // version.
        this.versionCode = readVersionCode();
        // Keys are "appVersion:<tag>", separate from the SDK's "sdkVersion:<tag>" entries.
        this.store = new VersionStore(prefs, "appVersion", versionCode);
    }

    private int readVersionCode() {
        try {
            // Read once per instance.
            PackageInfo pInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            int version = pInfo.versionCode;
            return version;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(e);
            // Failing here makes construction throw, so a tracker never exists without a version
            // code.
            throw new IllegalStateException("can't find own package name", e);
        }
    }

    /**
     * Determine the version state of the specified Mechanism.  If the Mechanism has not yet checked in a version, then we
     * treat it as a first run.
     */
    public UpgradeState getState(String mechanismTag) {
        return store.getState(mechanismTag);
    }

    /**
     * Record that the current run of this mechanism is running the current version of the app
     */
    public void recordVersion(String mechanismTag, SharedPreferences.Editor editor) {
        store.recordVersion(mechanismTag, editor);
    }

    public int getVersionCode() {
        return versionCode;
    }
}
