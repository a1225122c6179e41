/*
 * Reply to track calls: notification fields plus a string-keyed map of Response objects.
 */
package com.prirerel.woorldssdk.server;

import java.util.Map;

public class CustomEventsResponse extends NotificationResponse {
    public Map<String, Response> responses;
}
