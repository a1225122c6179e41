package com.vellaza.ads;

public final class VellazaInternal {
	
	public static String getVersion() {
		final String VELLAZA_ANDROID_VERSION = "1.5.3";
        return VELLAZA_ANDROID_VERSION;
	}

	public static String getLivePage() {
		final String VELLAZA_LIVE_PAGE_INDEX = "live/liveView.php";

		return VELLAZA_LIVE_PAGE_INDEX;
	}

	public static String getLiveServer() {
        final String VELLAZA_LIVE_SERVER = "live.vellaza.com";

		return VELLAZA_LIVE_SERVER;
	}
	
	public static final boolean VELLAZA_DEVEL_DEBUG = false;
	public static final boolean VELLAZA_URL_DEBUG = false || VELLAZA_DEVEL_DEBUG;
}
