package com.google.ads.interactivemedia.v3.impl;

/** Stand-in for the IMA SDK's internal holder of the market app info type (obfuscated `g`, not served here). */
public class g {

    public abstract static class b {
        public abstract int appVersion();

        public abstract String packageName();
    }
}
