/*
 * Banner view that hosts a JavaScript-enabled WebView sized to a preset ad size and loads an ad
 * page for a space id. When the SDK has not been started, the constructor only records the
 * activity and leaves _webView null, so load and destroy then do nothing. Otherwise it registers a
 * native bridge object under a fixed script name and opens links in other apps. It can also hand
 * its WebView to a dedicated activity for full-screen preloader ads.
 */
package com.vellaza.ads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

@SuppressLint("SetJavaScriptEnabled")
public class VellazaBannerAdView extends LinearLayout {
	
	public static class Size {
		int _w;
		int _h;
		
		Size(int w, int h) {
			this._w = w;
			this._h = h;
		}
		
		public int getWidth() {
			return _w;
		}
		
		public int getHeight() {
			return _h;
		}
	}
	
	public static final Size BANNER_SIZE_320_50 = new Size(320, 50);
	public static final Size BANNER_SIZE_728_90 = new Size(728, 90);
	public static final Size BANNER_SIZE_468_60 = new Size(468, 60);
	public static final Size BANNER_SIZE_300_250 = new Size(300, 250);
	/**
	 * The constructor checks for zero width and height as the marker to use the whole display
	 * instead of converting dp.
	 */
	public static final Size BANNER_SIZE_FULL_SCREEN = new Size(0, 0);

	private class _WebViewClient extends WebViewClient {
		/**
		 * Any non-null URL goes to an ACTION_VIEW intent and true stops the WebView from
		 * navigating itself; only a null URL returns false.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url != null) {

				Intent it = new Intent(Intent.ACTION_VIEW);

				Uri uri = Uri.parse(url);

				it.setData(uri);

				try {
					view.getContext().startActivity(it);
				} catch (ActivityNotFoundException e) { } // no app takes this link

				return true;
			}

			return false;
		}
	}

	public VellazaBannerAdView(Activity activity, Size size, int spaceId) {
		super(activity);

		if (!VellazaSDK.isReady()) {
			_webView = null;
			_activity = activity;
			return;
		}
		
		int width = size._w;
		int height = size._h;
		
		// full screen: use the display size in pixels
		if (width == 0 && height == 0) {
			width = getResources().getDisplayMetrics().widthPixels;
			height = getResources().getDisplayMetrics().heightPixels;
		}
		else { // dp to px
			float scale = getResources().getDisplayMetrics().density;
			// Adding 0.5 before truncation rounds to the nearest pixel: 50 dp at density 1.33 is
			// 66.5, plus 0.5 is 67.0, giving 67 rather than 66.
			width = (int)(width * scale + 0.5f);
			height = (int)(height * scale + 0.5f);
		}
		
		LayoutParams params = new LayoutParams(width, height);
		setLayoutParams(params);
		setOrientation(VERTICAL);

		_isAutoRotate = true;
		_isPreloader = false;
		_isOwnedByDedicatedActivity = false;
		_spaceId = spaceId;
		_activity = activity;
		_template = "";

		_webView = new WebView(activity);
		_webView.setId(VellazaUtils.WEBVIEW_ID);
		_webView.getSettings().setJavaScriptEnabled(true);
		
		// From API 17 on, page script can reach only methods marked @JavascriptInterface, which
		// the secure handler's methods carry.
		if (Build.VERSION.SDK_INT >= 17) { // new API 17
			_webView.addJavascriptInterface(new VellazaJSHandlerSecure(activity,
					this), "__vellazaSDKNative__");
		} else { // old insecure version
			_webView.addJavascriptInterface(new VellazaJSHandler(activity,
					this), "__vellazaSDKNative__");
		}
		
		_webView.setWebViewClient(new _WebViewClient());
		addView(_webView);

	}
	
	public void destroy() {
		if (_webView != null) {
			ViewGroup parentView = (ViewGroup)_webView.getParent();
			if(parentView != null) parentView.removeView(_webView);
			
			_webView.removeAllViews();
			_webView.destroy();
		}
	}
	
	public void setAutoRotation(boolean isEnabled) {
		_isAutoRotate = isEnabled;
	}
	
	public void setTypePreloader(boolean isPreloader) {
		_isPreloader = isPreloader;
	}
	
	protected void _setDedicatedActivityOwner(boolean isOwnedByDedicatedActivity) {
		_isOwnedByDedicatedActivity = isOwnedByDedicatedActivity;
	}
	
	public void setTemplate(String newTemplate) {
		_template = newTemplate;
	}
	
	public void load() {
		if (VellazaSDK.isReady() && _webView != null) {
			String spVer = "a1";
			
			if (this._isPreloader)
				spVer = "sdkPreloader";
			
			String _url = String.format("https://" + VellazaInternal.getLiveServer(getContext()) + "/"
						+ VellazaInternal.getLivePage() +
						"?s=%d&njs=1&spv=" + spVer + "&rfr=%d",
						this._spaceId,
						_isAutoRotate ? 1 : 0);

			if (!_template.isEmpty()) {
				_url += ("&tdt=" + _template);
			}

			_webView.loadUrl(_url);
		}
	}

	protected Activity _activity;
	protected WebView _webView;
	protected boolean _isAutoRotate;
	protected boolean _isOwnedByDedicatedActivity;
	protected boolean _isPreloader;
	protected int _spaceId;
	protected String _template;

	/**
	 * The WebView is removed from this layout first because a view can have only one parent.
	 */
	protected void _moveViewIntoActivity(Activity otherAct) {
		this.removeView(_webView);
		otherAct.setContentView(_webView);
	}
}
