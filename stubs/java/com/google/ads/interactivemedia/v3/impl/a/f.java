package com.google.ads.interactivemedia.v3.impl.a;

import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.ads.interactivemedia.v3.impl.x;

/** Stand-in for the IMA SDK's internal WebView ad renderer (obfuscated `a.f`, not served here): a WebView in the ad container while shown. */
public class f {

    private final ViewGroup adContainer;
    private WebView webView;

    public f(x dispatcher, ViewGroup adContainer) {
        this.adContainer = adContainer;
    }

    public void a() {
        webView = new WebView(adContainer.getContext());
        adContainer.addView(webView);
    }

    public void b() {
        adContainer.removeView(webView);
        webView = null;
    }
}
