package com.google.ads.interactivemedia.v3.impl.a;

import com.google.ads.interactivemedia.v3.api.Ad;

/** Stand-in for the IMA SDK's internal native ad UI model (obfuscated `a.d`, not served here): the ad shown. */
public class d {

    public final Ad ad;

    private d(Ad ad) {
        this.ad = ad;
    }

    public static d a(Ad ad) {
        return new d(ad);
    }
}
