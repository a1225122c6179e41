package com.prirerel.woorldssdk.client;

/**
 * Adds device location, Wi-Fi state and the notification setting to the SDK data.
 */
public class ExtendedData extends PrirerelData {
    /**
     * Device's location info
     */
    public LocationData locationData;
    /**
     * Device's Wifi info
     */
    public WifiData wifiData;
    /**
     * Is Notification enabled
     */
    public boolean notificationEnabled;
}
