package com.google.ads.interactivemedia.v3.impl;

/** Stand-in for the IMA SDK's internal UI settings (obfuscated `z`, not served here): the UI style. */
public class z {

    private final w.a uiStyle;

    public z(w.a uiStyle) {
        this.uiStyle = uiStyle;
    }

    public w.a b() {
        return uiStyle;
    }
}
