/*
 * Holds SDK-level info: a plugin version and a ServerData block with the same three fields as a
 * find reply (PrirerelResponse).
 */
package com.prirerel.woorldssdk.client;

import java.util.HashMap;
import java.util.List;

/**
 * The SDK related info.
 *
 */
public class PrirerelData {
    /**
     * Server info
     */
    public ServerData serverData;
    /**
     * Plugin version
     */
    public long pluginVersion;

    public static class ServerData {
        public List<WoorldInfo> wifiWorlds;
        public String serverHost;
        public HashMap<String, HashMap<String, Object>> customDataHashMap;
    }
}
