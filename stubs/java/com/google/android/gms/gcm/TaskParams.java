package com.google.android.gms.gcm;

/**
 * Stand-in for Google Play services' TaskParams (not served here): the task that GcmNetworkManager runs, by its tag.
 */
public class TaskParams {

    private final String tag;

    public TaskParams(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }
}
