package com.google.ads.interactivemedia.v3.impl;

/** Stand-in for the IMA SDK's internal UI settings (obfuscated `z`, not served here): the UI style. */
public class z {

    private final w.a_2 uiStyle;

    public z(w.a_2 uiStyle) {
        this.uiStyle = uiStyle;
    }

    public w.a_2 b() {
        return uiStyle;
    }
}
