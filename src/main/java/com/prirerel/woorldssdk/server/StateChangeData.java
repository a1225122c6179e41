/*
 * Body for app state changes: SDK key, timestamp, open or close state and a custom data map.
 */
package com.prirerel.woorldssdk.server;

import java.util.HashMap;

public class StateChangeData {
    public enum State {
        open, close
    }

    public class Data {
        public String sdk_key;
        public long timestamp;
        public State app_state;
        public HashMap<String, Object> custom_data;
    }

    public Data data;
}
