package com.google.ads.interactivemedia.v3.impl;

/** Stand-in for the IMA SDK's internal holder of the timed metadata type (obfuscated `ae`, not served here). */
public class ae {

    abstract static class a {
        abstract String TXXX();
    }
}
