package mobi.zallefen.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's preferences, in one file.
 */
public class PASharedData {

    private final SharedPreferences preferences;

    private PASharedData(Context context) {
        preferences = context.getSharedPreferences("ZalleFenPreferences", Context.MODE_PRIVATE);
    }

    public static PASharedData getInstance(Context context) {
        return new PASharedData(context);
    }

    public String getPrefString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    /** A null value removes the key. */
    public void setPrefString(String key, String value) {
        if (value == null) {
            preferences.edit().remove(key).commit();
        } else {
            preferences.edit().putString(key, value).commit();
        }
    }

    public boolean getPrefBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void setPrefBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).commit();
    }

    public int getPrefInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public void setPrefInt(String key, int value) {
        preferences.edit().putInt(key, value).commit();
    }

    public long getPrefLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public void setPrefLong(String key, long value) {
        preferences.edit().putLong(key, value).commit();
    }
}
