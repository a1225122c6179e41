package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Play services' InstanceID (not served here): the app instance's id, and one push token per
 * sender (authorized entity) and scope until it is deleted, made here and kept in the app's preferences where Play
 * services would get them from its server.
 */
public class InstanceID {

    private static final Object LOCK = new Object();
    private final SharedPreferences store;

    private InstanceID(Context context) {
        store = context.getSharedPreferences("InstanceID", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getApplicationContext());
    }

    public String getId() {
        return kept("id", UUID.randomUUID().toString().replace("-", "").substring(0, 11));
    }

    public String getToken(String authorizedEntity, String scope) throws IOException {
        return getToken(authorizedEntity, scope, null);
    }

    public String getToken(String authorizedEntity, String scope, Bundle options) throws IOException {
        return kept("token|" + authorizedEntity + "|" + scope, getId() + ":" + authorizedEntity + ":" + UUID.randomUUID());
    }

    public void deleteToken(String authorizedEntity, String scope) throws IOException {
        synchronized (LOCK) {
            store.edit().remove("token|" + authorizedEntity + "|" + scope).commit();
        }
    }

    /** The value kept under the key, or the new one, then kept. */
    private String kept(String key, String newValue) {
        synchronized (LOCK) {
            String value = store.getString(key, null);
            if (value == null) {
                value = newValue;
                store.edit().putString(key, value).commit();
            }
            return value;
        }
    }
}
