/*
 * Reports, for one BSSID, the chain of HTTP hops seen, each with status code, URL and an optional
 * body.
 */
package com.prirerel.woorldssdk.server;

import java.util.List;

public class CaptiveData {
	public class CaptiveDataContent {
		public String bssid;
		public List<CaptiveDataHop> captive_data;
	}
	public static class CaptiveDataHop {
		public String response_code;
		public String url;
		public String body; //may be null
	}
	public CaptiveDataContent data;
}
