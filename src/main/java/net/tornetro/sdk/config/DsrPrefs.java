package net.tornetro.sdk.config;

import android.content.Context;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.tornetro.sdk.utils.PreferenceStore;

/**
 * The device status reports' own preferences: the last sensor values, location and traffic.
 */
@Singleton
public class DsrPrefs extends PreferenceStore {

    @Inject
    public DsrPrefs(Context context) {
        super(context, "tornetro_dsr_prefs");
    }
}
