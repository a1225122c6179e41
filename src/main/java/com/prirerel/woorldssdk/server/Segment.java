/*
 * Named segment, returned in lists inside NotificationResponse segmentations.
 */
package com.prirerel.woorldssdk.server;

public class Segment {
	public String id;
	public String name;
}
