/*
 * Shows a portrait web page for a notification and hands control back to the host app when the
 * page or the Back key asks to close. onCreate resolves the layout by name and configures the
 * WebView. It installs a client that treats URLs of the custom scheme as commands, then loads the
 * URL built by getFullPollUrl, or finishes if that URL is empty. The close command and Back both
 * run startActivityAccordingToPushProvider with the original intent extras before finish. The
 * activity started there is chosen by the current push provider code.
 */
package mobi.zallefen;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URI;

import mobi.zallefen.exceptions.PANotificationMissingIdException;
import mobi.zallefen.external.PAPushWooshManager;
import mobi.zallefen.notifications.PANotificationUtils;
import mobi.zallefen.utils.PADeviceUtils;
import mobi.zallefen.utils.PAGeneralUtils;
import mobi.zallefen.utils.PALogger;
import mobi.zallefen.utils.PAStringUtils;

public class PAPopup extends Activity
{
	/**
	 * URLs whose lowercased scheme equals this are treated as commands and not loaded; their host
	 * names the action.
	 */
	protected static final String PA_SCHEME = "zallefen";
	/**
	 * Host value that makes performAction relaunch the app and finish the popup.
	 */
	protected static final String PA_ACTION_CLOSE = "close";
	public static String PAPollArticleUrl = "PAPopup_ArticleUrl";
	WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		int activityWebViewLayoutId = 0; 
		int activityWebViewResourceId = 0; 
		// Layout and view ids are looked up by name at runtime; if either is missing, the extras
		// go back to the app and onCreate returns early, so setContentView is never reached with
		// the zero defaults.
		try
		{
			activityWebViewLayoutId = PANotificationUtils.getIdentifier("activity", "layout", this);
			activityWebViewResourceId = PANotificationUtils.getIdentifier("activity_webview", "id", this);
		} catch (PANotificationMissingIdException e)
		{
			e.printStackTrace();
			startActivityAccordingToPushProvider(this.getIntent().getExtras());
			finish();
			return;
		}
		setContentView(activityWebViewLayoutId);
		webView = (WebView) findViewById(activityWebViewResourceId);
		
		// Clear history and cache
		webView.clearHistory();
		webView.clearFormData();
		webView.clearCache(true);

		
		webView.getSettings().setJavaScriptEnabled(true);

		// Enabling load with overview mode
		webView.getSettings().setLoadWithOverviewMode(true);

		
		String url = getIntent().getStringExtra("PAPopup_Url");
		String notificationId = getIntent().getStringExtra("PAPopup_NotificationId");
		String showResults = getIntent().getStringExtra("PAPopup_ShowResults");

		
		WebViewClient externalLoginPageFixClient = new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				try
				{
					URI uri = new URI(url.toLowerCase());
					PALogger.log("ZalleFen uri: " + uri.toString());

					// A URL with no scheme makes getScheme return null and this line throw; the
					// catch then returns false and the WebView loads it normally.
					if (!uri.getScheme().equals(PAPopup.PA_SCHEME))
					{
						return false;
					}

					PALogger.log("ZalleFen uri scheme: " + uri.getScheme());
					performAction(uri.getHost());
					PALogger.log("ZalleFen uri host: " + uri.getHost());

					// Returning true stops navigation to the command URL, even when performAction
					// does not recognise the host.
					return true;
				}
				catch (Exception e)
				{
					return false;
				}
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				super.onPageStarted(view, url, favicon);
				PALogger.log("Start loading page with URL: " + url);
			}

			@Override
			public void onPageFinished(WebView view, String url)
			{
				super.onPageFinished(view, url);
				PALogger.log("Finished loading page for URL: " + url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				super.onReceivedError(view, errorCode, description, failingUrl);
				PALogger.logError("Got error loading ZalleFen page: " + description);
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
			{
				super.onReceivedSslError(view, handler, error);
				PALogger.logError("Got SSL error loading ZalleFen page.");
			}
		};

		webView.setWebViewClient(externalLoginPageFixClient);

		// getFullPollUrl returns null when the device id or SDK key is missing; the activity then
		// finishes without loading anything.
		String fullUrl = getFullPollUrl(url, notificationId, showResults);
		if (PAStringUtils.isEmptyString(fullUrl))
		{
			finish();
		}
		else
		{
			webView.loadUrl(fullUrl);
		}
	}

	@Override
	public void onBackPressed()
	{
		// Back runs the same close path, relaunching the app before finishing, rather than only
		// finishing.
		performAction(PA_ACTION_CLOSE);
	}

	protected void performAction(String action)
	{
		// Only the close action is handled; any other action leaves the popup open.
		if (action.equals(PA_ACTION_CLOSE))
		{
			startActivityAccordingToPushProvider(this.getIntent().getExtras());

			finish();
			return;
		}
	}

	private void startActivityAccordingToPushProvider(Bundle bundle) 
	{
		// The provider code picks which activity receives the notification extras. The first two
		// branches load their class by name, so an absent class throws ClassNotFoundException; the
		// catch only logs it, and the caller still finishes.
		int pushProvider = PAGeneralUtils.getCurrentPushProvider();
		try
		{
			// phonegap
			if (pushProvider == 3)
			{
				Intent phonegapIntent = new Intent(this, Class.forName("com.plugin.gcm.PushHandlerActivity"));
				phonegapIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				if (bundle != null)
				{
					phonegapIntent.putExtra("pushBundle", bundle);
				}
				startActivity(phonegapIntent);
			}
			//pushwoosh
			else if (pushProvider == 1)
			{
				Intent pwIntent = null;
				pwIntent = new Intent(this.getApplicationContext(), Class.forName("com.pushwoosh.PushHandlerActivity"));
				pwIntent.setAction(getPackageName() + ".action.PUSH_MESSAGE_RECEIVE");
				pwIntent.putExtra("PUSH_RECEIVE_EVENT", PAPushWooshManager.bundleToJSON(bundle).toString());
				pwIntent.putExtras(bundle);
				pwIntent.putExtra("pushBundle", bundle);
				startActivity(pwIntent);				
			}
			// Native
			else
			{
				String packageName = getPackageName();
				Intent intent = this.getPackageManager().getLaunchIntentForPackage(packageName);
				if (bundle != null)
				{
					intent.putExtras(bundle);
				}
				// CLEAR_TOP with SINGLE_TOP reuses an existing launch activity in the task and
				// clears activities above it, instead of stacking a new copy.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}

		} 
		catch (Exception e)
		{
			PALogger.log("Cannot start main application activity" + e.getMessage());
		}		
	}
	/**
	 * Builds the query in a fixed order: url "U", device id "D", key "K", no ad id, notification
	 * "N" and results "1" give
	 * "U?device_id=D&sdk_key=K&component=android_sdk&notification_id=N&result=1".
	 */
	private String getFullPollUrl(String url,String notificationId,String showResults)
	{
		String fullUrl = url + "?";

		String deviceId = PADeviceUtils.getDeviceId(this);
		if (PAStringUtils.isEmptyString(deviceId))
		{
			PALogger.logError("Can't get the device id. Please try again");
			return null;
		}
		fullUrl +=  "device_id=" + deviceId + "&";

		String sdkKey = PAGeneralUtils.getSdkKey(this);
		if (PAStringUtils.isEmptyString(sdkKey))
		{
			PALogger.logError("Can't find SDK key. Are you sure it's in your app manifest?");
			return null;
		}
		fullUrl += "sdk_key=" + sdkKey + "&";

		String adId = PADeviceUtils.getAdvertisingId(this);
		// The ad id is optional: when it is empty, the parameter is left out and the component
		// parameter follows directly.
		if (!PAStringUtils.isEmptyString(adId))
		{
			fullUrl += "ad_id=" + adId + "&";
		}
		fullUrl += "component=android_sdk&";
		fullUrl += "notification_id=" + notificationId + "&";
		fullUrl += "result=" + showResults;

		return fullUrl;
	}
}
