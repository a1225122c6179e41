/*
 * The overrides only add @JavascriptInterface to getVersion and close and delegate to the base
 * handler, so page script can call them on API 17 and above.
 */
package com.vellaza.ads;

import android.app.Activity;
import android.webkit.JavascriptInterface;

// New API for JS-Native layer
public final class VellazaJSHandlerSecure extends VellazaJSHandler
{
	public VellazaJSHandlerSecure(Activity activity,
			VellazaBannerAdView view) {
		super(activity, view);
	}

	@Override
	@JavascriptInterface
	public String getVersion() {
		return super.getVersion();
	}
		
	@Override
	@JavascriptInterface
	public void close() {
		super.close();
	}

}
