/*
 * Base class wrapping one private SharedPreferences file named by the subclass, with typed getters
 * and setters keyed by string. Every put and remove goes through apply, which updates the
 * in-memory values at once and writes to disk asynchronously, so a read straight after a write
 * sees the new value. edit exposes a raw editor for batching several changes; the caller must
 * apply or commit it.
 */
package net.tornetro.sdk.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Set;

public abstract class PreferenceStore {

    private final SharedPreferences prefs;

    public PreferenceStore(Context context, String fileName) {
        prefs = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    /**
     * Tells an absent key (null) apart from a stored false. The false default passed to getBoolean
     * is not used, because the key was just found.
     */
    public Boolean getBooleanOrNull(String key) {
        if (prefs.contains(key)) {
            return prefs.getBoolean(key, false);
        } else {
            return null;
        }
    }

    public boolean contains(String key) {
        return prefs.contains(key);
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    /**
     * Returns null when the key is absent.
     */
    public String getString(String key) {
        return prefs.getString(key, null);
    }

    public void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public void putFloat(String key, float value) {
        prefs.edit().putFloat(key, value).apply();
    }

    public float getFloat(String key, int defValue) {
        return prefs.getFloat(key, defValue);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void putStringSet(String key, Set<String> value) {
        prefs.edit().putStringSet(key, value).apply();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public Set<String> getStringSet(String key) {
        // Returns null when the key is absent rather than an empty set.
        return prefs.getStringSet(key, null);
    }

    public SharedPreferences.Editor edit() {
        return prefs.edit();
    }

    public void remove(String key) {
        prefs.edit().remove(key).apply();
    }
}
