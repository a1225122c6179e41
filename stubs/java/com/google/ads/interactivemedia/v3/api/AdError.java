package com.google.ads.interactivemedia.v3.api;

/** Stand-in for the IMA SDK's ad error (not served here), with the type and code values the impl classes use. */
public class AdError extends Exception {

    public enum AdErrorType { PLAY }

    public enum AdErrorCode { INTERNAL_ERROR }

    public AdError(AdErrorType type, AdErrorCode code, String message) {
        super(type + " " + code + ": " + message);
    }
}
