package com.prirerel.woorldssdk.server;

import java.util.List;

public class CaptiveData {
	public class CaptiveDataContent {
		public String bssid;
		public List<CaptiveDataHop> captive_data;
	}
	public static class CaptiveDataHop {
		public java.lang.String response_code;
		public java.lang.String url;
		public java.lang.String body; //may be null
	}
	public CaptiveDataContent data;
}
