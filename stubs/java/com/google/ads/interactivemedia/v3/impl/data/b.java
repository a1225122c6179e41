package com.google.ads.interactivemedia.v3.impl.data;

import com.google.ads.interactivemedia.v3.api.Ad;

/** Stand-in for the IMA SDK's internal ad data (obfuscated `data.b`, not served here): an ad, linear or not. */
public class b implements Ad {

    private final boolean linear;

    public b(boolean linear) {
        this.linear = linear;
    }

    public boolean isLinear() {
        return linear;
    }
}
