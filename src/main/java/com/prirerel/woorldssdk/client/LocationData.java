package com.prirerel.woorldssdk.client;

/**
 * Class used to store device's location data
 *
 */
public class LocationData {
    /**
     * Represents geographic location <br>
     * if network provider is enabled
     *
     * @see LocationData#networkProviderEnabled
     */
    public static class Location {
        /**
         * Accuracy
         */
        public float accuracy;
        /**
         * Latitude
         */
        public double latitude;
        /**
         * Longitude
         */
        public double longitude;
    }

    /**
     * Represents geographic location from network provider
     *
     * @see LocationData#networkProviderEnabled
     */
    public Location networkLocation;
    /**
     * Is the network provider enabled
     */
    public boolean networkProviderEnabled;
    /**
     * Status of the network provider
     *
     * @see android.location.LocationManager
     */
    public String networkProviderStatus;
}
