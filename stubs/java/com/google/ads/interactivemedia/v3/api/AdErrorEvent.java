package com.google.ads.interactivemedia.v3.api;

/** Stand-in for the IMA SDK's ad error event and its listener (not served here). */
public interface AdErrorEvent {

    interface AdErrorListener {
        void onAdError(AdErrorEvent event);
    }
}
