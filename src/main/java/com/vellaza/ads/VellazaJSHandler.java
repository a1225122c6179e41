package com.vellaza.ads;

import android.app.Activity;
import android.webkit.WebView;

// JS handler for API levels below 17
public class VellazaJSHandler extends Activity
{
	/**
	 * Object exposed to page script. The view and WebView are captured once, at construction.
	 */
	protected VellazaBannerAdView _view;
	protected WebView _webview;
	protected Activity _activity;
	
	public VellazaJSHandler(Activity activity, VellazaBannerAdView view) {
		this._activity = activity;
		this._view = view;
		this._webview = view._webView;
	}

	public String getVersion() {
		return VellazaInternal.getVersion();
	}
		
	public void close() {
		// Bridge calls do not arrive on the UI thread, so the view changes are posted through
		// runOnUiThread.
		runOnUiThread(new Runnable() {
			public void run() {
				boolean isWebViewInsideActivity = _view._isOwnedByDedicatedActivity;
				_view.destroy(); // remove webview from current activity
				if (isWebViewInsideActivity) { // if we have dedicated activity - finish it
					_activity.finish();
				}
			}
		});
	}

}
