/*
 * Reply to find: notification fields plus the Woorld list, a server host and nested custom data
 * maps.
 */
package com.prirerel.woorldssdk.server;

import com.prirerel.woorldssdk.client.WoorldInfo;

import java.util.HashMap;
import java.util.List;

public class PrirerelResponse extends NotificationResponse {
    public List<WoorldInfo> wifiWorlds;
    public String serverHost;
    public HashMap<String, HashMap<String, Object>> customDataHashMap;
}
