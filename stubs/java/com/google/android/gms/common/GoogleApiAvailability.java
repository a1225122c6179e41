package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' GoogleApiAvailability (not served here): the one instance, as the SDK gets it.
 */
public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }
}
