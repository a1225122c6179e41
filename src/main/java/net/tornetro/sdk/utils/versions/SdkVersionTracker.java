package net.tornetro.sdk.utils.versions;

import android.content.SharedPreferences;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.tornetro.sdk.config.SdkInfo;
import net.tornetro.sdk.utils.TornetroPreferences;

@Singleton
public class SdkVersionTracker {
    private final VersionStore store;


    @Inject
    public SdkVersionTracker(SdkInfo sdkInfo, TornetroPreferences prefs) {
        // Fails fast with NullPointerException when no SdkInfo is given.
        sdkInfo.getClass(); //NPE if null
        // Stored under "sdkVersion:<tag>"; changing the fixed version here makes every mechanism
        // report Upgrade once.
        this.store = new VersionStore(prefs, "sdkVersion", 99);
    }


    /**
     * Determine the version state of the specified Mechanism.  If the Mechanism has not yet checked in a version, then we
     * treat it as a first run.
     */
    public UpgradeState getState(String mechanismTag) {
        return store.getState(mechanismTag);
    }

    /**
     * Record that the current run of this mechanism is running the current version of the SDK
     */
    public void recordVersion(String mechanismTag, SharedPreferences.Editor editor) {
        store.recordVersion(mechanismTag, editor);
    }

}
