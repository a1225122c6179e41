/*
 * Shows a web page in a popup layered over an ad view, sized and placed from percentage
 * parameters, and relays messages between the page and the ad. All actions built on the same
 * VeldeBexViewImpl share one VeldeBexPopupWindow, held in a static map. Each action adds its own
 * WebView and spinner to that window's RelativeLayout content. The constructor builds the views,
 * shows the window and posts the URL load. stopAction takes this action's views back out and
 * dismisses the shared window only once no child view remains. A dismissal of the window sends one
 * close notification per anchor until that anchor's window is released.
 */
package tv.veldebex.sdk.actions;

import android.content.Context;
import android.os.Handler;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONObject;

import tv.veldebex.sdk.util.VeldeBexLog;
import tv.veldebex.sdk.view.VeldeBexViewImpl;

public class VeldeBexPopupAction extends VeldeBexAction {

	/* statics */
	private static HashMap<VeldeBexViewImpl, VeldeBexPopupWindow> popupWindowsHash; 
	/**
	 * Ad views for which a close notification has already been sent, so a shared window's single
	 * dismissal does not send one close per listening action.
	 */
	private static Collection<VeldeBexViewImpl> popupCloseInProgress;

	static {
		popupWindowsHash = new HashMap<VeldeBexViewImpl, VeldeBexPopupWindow>();
		popupCloseInProgress = new LinkedList<VeldeBexViewImpl>();
	}

	/**
	 * Returns the window already mapped to this ad view, or creates one from the ad view's context
	 * and maps it, so the second popup of an ad reuses the first one's window.
	 */
	private static synchronized VeldeBexPopupWindow getPopupWindow(VeldeBexViewImpl anchorView) {
		VeldeBexPopupWindow popupWindow;
		popupWindow = popupWindowsHash.get(anchorView);

		if (popupWindow == null) {
			popupWindow = new VeldeBexPopupWindow(anchorView.adView.getContext());
			popupWindowsHash.put(anchorView, popupWindow);
		}

		return popupWindow;
	}

	private static synchronized void releasePopupWindow(VeldeBexViewImpl anchorView, VeldeBexPopupWindow popupWindow) {
		RelativeLayout popupContentView = (RelativeLayout)popupWindow.getContentView();

		// Other popups of the same ad may still have views in the shared window; only the
		// stopAction that leaves it empty dismisses it and clears both static records, so a later
		// popup gets a fresh window and can send its own close.
		if (popupContentView.getChildCount() == 0) {
			popupWindow.dismiss();
			popupWindowsHash.remove(anchorView);
			popupCloseInProgress.remove(anchorView);
		}
	}

	/**
	 * Determines whether we should close a popup, based on the parent view.  All
	 * popups of one VeldeBexViewImpl share a single popup window.
	 * 
	 * @param anchorView the anchor view for the popup
	 * @return true if we should close the popup, false otherwise
	 */
	private static synchronized boolean shouldClosePopup(VeldeBexViewImpl anchorView) {
		// Don't close the popup if a close is already in progress for this anchor view
		if (popupCloseInProgress.contains(anchorView)) {
			return false;
		}

		// The first caller marks the anchor and gets true; the mark stays until releasePopupWindow
		// removes it.
		popupCloseInProgress.add(anchorView);
		return true;
	}

	/* end statics */

	private Handler uiHandler;
	private ProgressBar progressBar;
	protected VeldeBexViewImpl parentView;
	protected WebView webView;
	protected VeldeBexPopupWindow popupWindow;
	private PopupWindow.OnDismissListener onWindowDismissListener;
	private OrientationEventListener orientationEventListener;
	private WindowManager windowManager;

	public VeldeBexPopupAction(String actionDesc, VeldeBexViewImpl parentAdView) {
		super(actionDesc);
		// A Handler built with no Looper argument binds to the constructing thread's Looper, so
		// performUrlLoad below runs on that thread after the constructor has returned.
		uiHandler = new Handler();

		parentView = parentAdView;

		// Kept so layout and the rotation listener can read the current display size.
		windowManager = (WindowManager)parentView.adView.getContext().getSystemService(Context.WINDOW_SERVICE);

		popupWindow = getPopupWindow(parentView);

		webView = new WebView(parentView.adView.getContext()); 
		webView.setWebViewClient(new VeldeBexPopupWebViewClient());
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);

		// Sizes the WebView before it joins the content view; this needs the window manager set
		// above and the four percentage parameters.
		updateWebViewLayout();

		((RelativeLayout)popupWindow.getContentView()).addView(webView);

		// The window is shared, so only the first popup of an ad shows it; later popups just add
		// their views to a window already on screen.
		if (!popupWindow.isShowing()) {
			popupWindow.getContentView().requestFocus();
			popupWindow.showAtLocation(parentView.adView, 0, 0, 0);
		}		


		// add progress bar;
		progressBar = new ProgressBar(parentView.adView.getContext(), null, android.R.attr.progressBarStyleLarge);
		// Added after the WebView so the RelativeLayout draws the spinner above the page;
		// onPageFinished hides it.
		RelativeLayout.LayoutParams pbLp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		pbLp.addRule(RelativeLayout.CENTER_IN_PARENT);

		((RelativeLayout)popupWindow.getContentView()).addView(progressBar, pbLp);


		onWindowDismissListener = new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				// Every popup of the ad registers a listener on the same window, but
				// shouldClosePopup lets only the first through, so one dismissal sends a single
				// close message carrying that action's id.
				if (shouldClosePopup(VeldeBexPopupAction.this.parentView)) {
					String notif = "DataToPage?data=close&id=" + parameters.get("id");
					VeldeBexLog.debug("PopupAction invoking: " + notif);
					parentView.getNotificationFromWeb(notif);					
				}
			}
		};

		popupWindow.addOnDismissListener(onWindowDismissListener);


		// load the url later through the UI thread's message queue
		Runnable performUrlLoad = new Runnable() {
			public void run() {
				webView.loadUrl(parameters.get("url"));
			}
		};


		uiHandler.post(performUrlLoad);


		// Add listener for screen rotations
		orientationEventListener = new OrientationEventListener(parentView.adView.getContext()) {
			// Starts at 0, so the first orientation callback always redoes the layout.
			private int lastScreenWidth = 0;

			@Override
			public void onOrientationChanged(int orientation) {
				int width = windowManager.getDefaultDisplay().getWidth();

				// Orientation callbacks also arrive for small angle changes; the layout is redone
				// only when the display width has really changed, as after a turn between portrait
				// and landscape.
				if (lastScreenWidth != width) {
					lastScreenWidth = width;
					updateWebViewLayout();
					popupWindow.getContentView().invalidate();
				}
			}
		};
		
		orientationEventListener.enable();
	}

	private class VeldeBexPopupWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.startsWith("justc://")) {
				VeldeBexLog.debug("Popup override url: " + url);
				parentView.getNotificationFromWeb(url.substring(8) + "&id=" + parameters.get("id"));
				return true;
			} else {
				// Any other URL gets WebViewClient's default decision.
				boolean ret = super.shouldOverrideUrlLoading(view, url);
				return ret;
			}
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			progressBar.setVisibility(View.GONE);
		}
	}

	public void updateWebViewLayout() {
		int left, top, width, height;

		// Each value is a percentage of the display: left 10 on a 1080-pixel-wide display gives
		// 0.10 × 1080 = 108 pixels of margin, height 50 on a 1920-pixel-high one gives 960. A
		// missing or non-numeric value makes Float.valueOf throw.
		left = (int) ((Float.valueOf(parameters.get("left")) / 100) * windowManager.getDefaultDisplay().getWidth());
		top = (int) ((Float.valueOf(parameters.get("top")) / 100) * windowManager.getDefaultDisplay().getHeight());		
		width = (int) ((Float.valueOf(parameters.get("width")) / 100) * windowManager.getDefaultDisplay().getWidth());
		height = (int) ((Float.valueOf(parameters.get("height")) / 100) * windowManager.getDefaultDisplay().getHeight());

		RelativeLayout.LayoutParams webViewLayout = new RelativeLayout.LayoutParams(width, height);
		webViewLayout.leftMargin = left;
		webViewLayout.topMargin = top;
		
		webView.setLayoutParams(webViewLayout);
	}

	public void dataFromPage(String data) {
		// JSONObject.quote turns the data into a quoted, escaped JavaScript string literal, so the
		// page function receives the exact text even when it holds quotes or backslashes.
		webView.loadUrl("javascript:dataFromPage(" + JSONObject.quote(data).replace("%", "%25") + ")"); // a javascript: URL is percent-decoded
	}

	@Override
	public void stopAction() {
		// The listener is removed before the views leave and the window may be dismissed, so this
		// action's own stop never fires its close notification.
		orientationEventListener.disable();
		popupWindow.removeOnDismissListener(onWindowDismissListener);
		RelativeLayout popupContentView = (RelativeLayout)popupWindow.getContentView();
		popupContentView.removeView(webView); // the window may hold other popups of the ad
		popupContentView.removeView(progressBar);
		// Destroyed only after it has been taken out of the view tree, as WebView.destroy expects.
		webView.destroy();
		// Dismisses and forgets the shared window if no other popup's views remain in it.
		releasePopupWindow(parentView, popupWindow);
		super.stopAction();
	} 
}
