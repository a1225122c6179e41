/*
 * Process-wide start flag for the SDK: start initializes cookie storage once under the class lock
 * and then marks the SDK ready, and other classes check isReady before building or loading web
 * views.
 */
package com.vellaza.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public final class VellazaSDK {

	static boolean bReady = false;
	
	public static void start(Context ctx) {
		synchronized(VellazaSDK.class) { // thread-sync
			if (!bReady) {
				VellazaCookieStorage.start(ctx); // init cookie manager
				bReady = true;
			}
		}
	}
	
	public static boolean isReady() {
		return bReady;
	}
	
	public static void loadLastPreloader(Activity currActivity, int spaceId) {
		Intent lastAd = new Intent(currActivity, VellazaLastPreloaderActivity.class);
		// NEW_TASK together with CLEAR_TASK makes the preloader activity the root of a fresh task
		// and clears the activities already in that task.
		lastAd.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		Bundle data = new Bundle();
		data.putInt("spaceId", spaceId);
		lastAd.putExtras(data);
		currActivity.startActivity(lastAd);		
	}

}
