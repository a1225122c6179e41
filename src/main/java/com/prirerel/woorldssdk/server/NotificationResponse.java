/*
 * Base reply adding notifications, campaigns and segment lists, each keyed by string.
 */
package com.prirerel.woorldssdk.server;

import java.util.HashMap;
import java.util.List;

public class NotificationResponse extends Response {
    public HashMap<String, List<Notification>> notifications; // may be null
    public HashMap<String, String> campaigns;
    public HashMap<String, List<Segment>> segmentations;
}
