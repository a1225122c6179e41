/*
 * Login reply: per-SDK info entries plus global scan settings. The field initializers act as
 * defaults when Gson finds no matching key, since Gson uses the no-argument constructor.
 */
package com.prirerel.woorldssdk.server;

import java.util.List;

public class LoginResponse extends Response {
	public static enum PermissionLevel{
		normal,
		extended,
		segmentation,
		campaign,
		
	}
	public class SdkInfo {
		public String _id;
		public String name;
		public boolean isEnabled;
		public PermissionLevel permissionLevel;
		public long wifi_open_conf;
		public String key;
	}
	public List<SdkInfo> sdksInfo;
	//Global config
	public int wifi_strong_threshold = -70;
	public int wifi_weak_threshold  = -110;
	/**
	 * Default of 100 stays if the login reply omits this key.
	 */
	public long access_point_cache_size = 100;
	public boolean connected_ap_filter =true;
	public boolean strongest_ap_inwoorld_filter =true;
	public boolean strong_aps_same_filter =true;
	public boolean weak_aps_not_incache_filter =true;
	/**
	 * Default of 60000 ms is one minute.
	 */
	public long find_delay_ms = 60000;
	public List<String> timed_find;//may be null
	public int timed_find_accuracy;
}
