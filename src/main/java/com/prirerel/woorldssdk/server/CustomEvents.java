/*
 * Batch body for the track call: named events, each with a timestamp, SDK key and free-form data
 * map.
 */
package com.prirerel.woorldssdk.server;

import java.util.HashMap;
import java.util.List;

public class CustomEvents {
    public static class CustomEvent {
        public HashMap<String, Object> data;
        public long timestamp;
        public String sdk_key;
        public String name;
    }
    public List<CustomEvent> data;
}
