package com.prirerel.woorldssdk.client;

import com.prirerel.woorldssdk.server.AccessPointInfo;

import java.util.ArrayList;

/**
 * Uses the server AccessPointInfo type, the same element type that WifiAndLocationData.wifiNodes
 * sends.
 */
public class WifiData {
    /**
     * List of seen Access Points
     *
     * @see com.prirerel.woorldssdk.server.AccessPointInfo
     */
    public ArrayList<AccessPointInfo> seenAccessPoints;
    /**
     * The currently connected Access Point
     */
    public AccessPointInfo connectedAccessPoint;
    /**
     * Is Wifi enabled
     */
    public boolean wifiEnabled;
}
