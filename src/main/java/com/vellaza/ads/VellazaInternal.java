/*
 * Static source of fixed SDK values: version string, live page path and live server host.
 * getLiveServer takes the host from a manifest meta-data entry. It falls back to the built-in host
 * when the entry or the meta-data bundle is missing, or the package lookup fails.
 */
package com.vellaza.ads;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

public final class VellazaInternal {
	
	public static String getVersion() {
		final String VELLAZA_ANDROID_VERSION = "1.5.3";
        return VELLAZA_ANDROID_VERSION;
	}

	public static String getLivePage() {
		final String VELLAZA_LIVE_PAGE_INDEX = "live/liveView.php";

		return VELLAZA_LIVE_PAGE_INDEX;
	}

	public static String getLiveServer(Context ctx) {
        final String VELLAZA_LIVE_SERVER = "live.vellaza.com";

		try { // the app's manifest may name another live server
			Bundle metaData = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(),
					PackageManager.GET_META_DATA).metaData;
			if (metaData != null) {
				return metaData.getString("com.vellaza.ads.LiveServer", VELLAZA_LIVE_SERVER);
			}
		} catch (PackageManager.NameNotFoundException e) { }

		return VELLAZA_LIVE_SERVER;
	}
	
	public static final boolean VELLAZA_DEVEL_DEBUG = false;
	public static final boolean VELLAZA_URL_DEBUG = false || VELLAZA_DEVEL_DEBUG;
}
