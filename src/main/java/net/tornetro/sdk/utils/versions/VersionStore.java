package net.tornetro.sdk.utils.versions;

import android.content.SharedPreferences;

import net.tornetro.sdk.utils.TornetroPreferences;

public class VersionStore {
    private final TornetroPreferences prefs;
    private final String prefix;
    private final int currentVersion;


    public VersionStore(TornetroPreferences prefs, String preferencesPrefix, int currentVersion) {
        this.prefs = prefs;
        this.prefix = preferencesPrefix;
        this.currentVersion = currentVersion;
    }

    private String key(String mechanismTag) {
        // For example, prefix "appVersion" and tag "sync" give "appVersion:sync".
        return prefix + ":" + mechanismTag;
    }

    private UpgradeState stateFor(String mechanismTag) {
        int versionOfPreviousRun = readPreviousVersion(mechanismTag);
        UpgradeState ret;
        // MIN_VALUE is the "never recorded" sentinel; a stored MIN_VALUE also reads as FirstRun.
        if (versionOfPreviousRun == Integer.MIN_VALUE) {
            ret = UpgradeState.FirstRun;
        } else {
            ret = versionOfPreviousRun == currentVersion ? UpgradeState.SteadyState : UpgradeState.Upgrade;
        }
        return ret;
    }

    private int readPreviousVersion(String mechanismTag) {
        return prefs.getInt(key(mechanismTag), Integer.MIN_VALUE);
    }


    /**
     * Determine the upgrade state of the specified object.  If the object has not yet checked in a version, then we
     * treat it as a first run.
     */
    public UpgradeState getState(String mechanismTag) {
        // Only reads; the state stays FirstRun or Upgrade until recordVersion() is called.
        UpgradeState upgradeStateForTag = stateFor(mechanismTag);
        return upgradeStateForTag;
    }

    /**
     * Record that the current run of this mechanism is running the current version
     */
    public void recordVersion(String mechanismTag, SharedPreferences.Editor editor) {
        if (editor == null) {
            editor = prefs.edit();
        }
        // apply() is called on a caller's editor too, writing asynchronously whatever else it
        // holds.
        editor.putInt(key(mechanismTag), currentVersion);
        editor.apply();
    }

}
