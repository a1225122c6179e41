package com.fentario.OBSDK.HttpClient;

import android.content.Context;
import android.content.SharedPreferences;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The HTTP client's cookies, kept in SharedPreferences so that they last from one run of the app to the next.
 */
public class PersistentCookieStore implements CookieStore {
    private final SharedPreferences preferences;

    public PersistentCookieStore(Context context) {
        preferences = context.getSharedPreferences("OBCookieStore", Context.MODE_PRIVATE);
    }

    private static String keyOf(Cookie cookie) {
        return cookie.getName() + "|" + cookie.getDomain() + "|" + cookie.getPath();
    }

    @Override
    public synchronized void addCookie(Cookie cookie) {
        try {
            JSONObject json = new JSONObject()
                    .put("name", cookie.getName())
                    .put("value", cookie.getValue())
                    .put("domain", cookie.getDomain())
                    .put("path", cookie.getPath());
            if (cookie.getExpiryDate() != null) {
                json.put("expiry", cookie.getExpiryDate().getTime());
            }
            preferences.edit().putString(keyOf(cookie), json.toString()).commit();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        clearExpired(new Date());
    }

    @Override
    public synchronized List<Cookie> getCookies() {
        List<Cookie> cookies = new ArrayList<Cookie>();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            try {
                JSONObject json = new JSONObject((String) entry.getValue());
                BasicClientCookie cookie = new BasicClientCookie(json.getString("name"), json.optString("value", null));
                cookie.setDomain(json.optString("domain", null));
                cookie.setPath(json.optString("path", null));
                if (json.has("expiry")) {
                    cookie.setExpiryDate(new Date(json.getLong("expiry")));
                }
                cookies.add(cookie);
            } catch (JSONException e) {
                preferences.edit().remove(entry.getKey()).commit();
            }
        }
        return cookies;
    }

    @Override
    public synchronized boolean clearExpired(Date date) {
        boolean cleared = false;
        for (Cookie cookie : getCookies()) {
            if (cookie.isExpired(date)) {
                preferences.edit().remove(keyOf(cookie)).commit();
                cleared = true;
            }
        }
        return cleared;
    }

    @Override
    public synchronized void clear() {
        preferences.edit().clear().commit();
    }
}
