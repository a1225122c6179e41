/*
 * Notification definition from the server: identity, message, image and link URLs, timing fields
 * and a display type.
 */
package com.prirerel.woorldssdk.server;

public class Notification {
	public String id;
	public String name;
	public String msg;
	public String img_url;
	public String url;
	public long active_at;
	public long active_after;
	public long suppress_times;
	public static  enum NotificationType{
		app_launch,
		popup_banner,
		top_bar
		
	}
	public NotificationType notif_type;
}
