package com.fentario.OBSDK.Utilities;

import android.webkit.CookieManager;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.AbstractHttpClient;

/**
 * Copies the SDK's HTTP cookies to the WebViews' cookie manager, so pages opened from recommendations share them.
 */
public class OBCookieSyncer {
    private final AbstractHttpClient client;

    public OBCookieSyncer(AbstractHttpClient client) {
        this.client = client;
    }

    public void syncCookies() {
        CookieStore cookieStore = client.getCookieStore();
        CookieManager cookieManager = CookieManager.getInstance();
        for (Cookie cookie : cookieStore.getCookies()) {
            cookieManager.setCookie(cookie.getDomain(), cookie.getName() + "=" + cookie.getValue() + "; path=" + cookie.getPath());
        }
        cookieManager.flush();
    }
}
