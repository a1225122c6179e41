/*
 * Body for find: seen access points plus network location, charge state and a timed find value.
 */
package com.prirerel.woorldssdk.server;

import java.util.List;

public class WifiAndLocationData {
    public class NetworkInfo {
        public class Location {
            public float accuracy;
            public double latitude;
            public double longitude;
        }
        public Location networkLocation;
    }

    public String charge_state;//may be null
    /**
     * Because PrirerelClient serializes nulls, a null here is sent as JSON null rather than
     * omitted.
     */
    public NetworkInfo networkInfo;//may be null
    public List<AccessPointInfo> wifiNodes;
    public String timed_find; //may be null
}
