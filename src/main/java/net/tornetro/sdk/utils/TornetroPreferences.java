/*
 * Injected singleton preference store backed by the private SharedPreferences file named in its
 * constructor.
 */
package net.tornetro.sdk.utils;

import android.content.Context;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class TornetroPreferences extends PreferenceStore {

    @Inject
    public TornetroPreferences(Context context) {
        super(context, "tornetro_prefs");
    }
}
