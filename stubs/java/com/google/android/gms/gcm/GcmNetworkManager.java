package com.google.android.gms.gcm;

/**
 * Stand-in for Google Play services' GcmNetworkManager (not served here): the results a task service gives back.
 */
public class GcmNetworkManager {

    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_RESCHEDULE = 1;
    public static final int RESULT_FAILURE = 2;
}
