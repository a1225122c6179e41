package com.google.ads.interactivemedia.v3.api;

/** Stand-in for the IMA SDK's ad (not served here): the type only, as the impl classes pass it on. */
public interface Ad {
}
