/*
 * Keeps the GCM registration id and instance id in TornetroPreferences under two fixed keys.
 * saveRegistration writes both and applies them asynchronously. clearRegistrationEditor sets both
 * to null but leaves applying or committing to the caller, and clearRegistration applies them.
 */
package net.tornetro.sdk.utils;

import android.content.SharedPreferences;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A simple store for Gcm Registration Id
 */
@Singleton
public class GcmRegistrationStore {

    private TornetroPreferences prefs;

    @Inject
    public GcmRegistrationStore(TornetroPreferences prefs) {
        this.prefs = prefs;
    }

    public void saveRegistration(String regId, String instanceId) {
        Logger.i(Logger.LOG_GCM, "TornetroGCM: ", "Saving regId");
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("gcm_registration_id", regId);
        editor.putString("gcm_instance_id", instanceId);
        editor.apply();
    }

    public String getRegistrationId() {
        return prefs.getString("gcm_registration_id");
    }

    /**
     * Returned unapplied so callers can add more edits and apply them together. In
     * SharedPreferences, putting null removes the key.
     */
    public SharedPreferences.Editor clearRegistrationEditor() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("gcm_registration_id", null);
        editor.putString("gcm_instance_id", null);
        return editor;
    }

    public void clearRegistration() {
        SharedPreferences.Editor editor = clearRegistrationEditor();
        editor.apply();
    }
}
