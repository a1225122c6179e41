/*
 * Shows an ad page in a web view placed inside the parent ad view and drives it from native code.
 * Each constructor sets up state, fetches an HTML template on a worker thread and fills in its
 * placeholders. It then posts the page load to the UI handler, while a 15-second timer fails the
 * ad if it is still loading. The page reports back through getNotificationFromWeb, and
 * performAction moves the state enum forward, manages video, popup and expand actions, and
 * forwards events to the view's delegate. The public control methods call page JavaScript
 * functions only in suitable states; initAd and startAd are queued as a pending action until the
 * page reports it has loaded. Expanding moves the web view from the ad view into a container on
 * the activity's decor view, and collapsing moves it back.
 */
package tv.veldebex.sdk.view;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.veldebex.sdk.actions.VeldeBexAction;
import tv.veldebex.sdk.actions.VeldeBexNativePlayVideoAction;
import tv.veldebex.sdk.actions.VeldeBexPopupAction;
import tv.veldebex.sdk.actions.VeldeBexVideoAction;
import tv.veldebex.sdk.actions.VeldeBexVideoAction.VideoState;
import tv.veldebex.sdk.util.VeldeBexLog;
import tv.veldebex.sdk.util.VeldeBexStringUtils;

/**
 * Main definition of a VeldeBexView, connecting the external controller and the internal logic
 */
public class VeldeBexViewImpl {
	
	/**
	 * References to public ad view and js state
	 */
	public VeldeBexView adView; 
	protected VeldeBexWebView webView;	
	/**
	 * The order of these constants matters: startAd and resizeAd compare ordinals, so Loaded,
	 * Initialized and Run all count as "at least loaded", while Error, Stop and Loading do not.
	 */
	protected enum AdViewState
	{
		ViewStateError, ViewStateStop, ViewStateLoading, ViewStateLoaded, ViewStateInitialized, ViewStateRun
	}
	/**
	 * The order matters here too: initAd only queues INIT_AD when the current value is lower, so
	 * an already queued START_AD is not downgraded.
	 */
	protected enum PendingAction
	{
		NO_ACTION, INIT_AD, START_AD
	}
	protected AdViewState state;
	
	/**
	 * Truncated ad url
	 */
	protected String adUrl;
	/**
	 * Replaced in the template text, the ad URL by the first constructor and the targeting string
	 * by the second.
	 */
	private static String AD_URL_PLACEHOLDER = "###_AD_URL_###";
	private static String AD_TARGETING_DATA_PLACEHOLDER = "###_AD_TARGETING_###";
	/**
	 * Base URL handed to the web view with the HTML when the template gives none.
	 */
	private static String AD_BASE_URL = "http://adserver.example/";
	
	/**
	 * Stored data/metadata
	 */
	private Handler uiHandler;
	/**
	 * Set while the page is still loading, and run and reset once when PAGE_LOADED arrives.
	 */
	private PendingAction pendingAction;
	private VeldeBexVideoAction videoAction;
	private boolean adLinear = false; 
	/**
	 * True while the web view sits in expandedContainer on the decor view; the expand and unexpand
	 * methods check it so that repeated requests do nothing.
	 */
	private boolean adExpanded = false;
	/**
	 * Frame for the expanded web view; while it equals the sentinel below, the window's visible
	 * display frame is used instead.
	 */
	private Rect expandExplicit;
	private RelativeLayout expandedContainer;
	/**
	 * Set by pauseAd only when a playing video was paused, and read by resumeAd to decide whether
	 * to restart it.
	 */
	private boolean resumePlay = false;
	/**
	 * Popups keyed by the "id" parameter of the action that opened them; a later popup with the
	 * same id replaces the map entry.
	 */
	protected HashMap<String, VeldeBexPopupAction> popupHash;
	/**
	 * Open expand actions keyed by id; a collapse is only honoured for an id stored here.
	 */
	protected HashMap<String, VeldeBexAction> expandHash;
	/**
	 * Sentinel compared with equals; a right and bottom of -1 never come from a real frame.
	 */
	private static final Rect JUSTADVIEW_DEFAULT_EXPAND_FRAME = new Rect(0,0,-1,-1);
	/**
	 * Both are written by the loader thread, and the posted UI runnable that reads them is
	 * scheduled afterwards.
	 */
	private String finalAdHtml;
	private String finalBaseUrl;
	private String adTargeting;
	private ShakeListener shakeListener;
	
	/**
	 * Match a <base href="localhost:8888/static/jacs/v1/">
	 */
	private static final Pattern BASE_URL_REGEXP = Pattern.compile("<base[^>]*href=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
	
	/**
	 * Check code version compatible with device version
	 * @return true if support this SDK
	 */
	@SuppressWarnings({ "unused", "deprecation" })
	private static boolean checkSDKVersion()
	{
		try
		{
			// getField throws when the field is absent, and the catch below then returns false.
			Field fl = android.os.Build.VERSION.class.getField("SDK_INT");
			if (fl == null)
			{
				return false;
			}	
			VeldeBexLog.debug("Version " + Build.VERSION.SDK_INT + " , required " + Build.VERSION_CODES.ECLAIR );
			// Devices below API level 5 are rejected.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR)
			{
				return false;
			
			}
		}
		catch (Exception e)
		{
			VeldeBexLog.debug("Error checking SDK version (probably lower than 4)");			
			return false;		
		}
		return true;
	}
	
	/***
	 * Load the html data of the template + initial data
	 */
	private void startLoadData()
	{
		// The load runs on the thread whose looper the handler was created on, not on the loader
		// thread that calls this.
		uiHandler.post(new Runnable() {

			@Override
			public void run() {
				webView.loadHTMLPage(finalAdHtml, finalBaseUrl);
			}
		});		
	}
	
	/**
	 * Schedule a check that fails the ad if it is still loading after 15 seconds
	 */
	
	private void startTimeoutThread(){
		
		// The check acts only if the state is still Loading after 15000 ms, so any earlier
		// PAGE_LOADED or error makes it a no-op; stopAd's removeCallbacksAndMessages(null) cancels
		// it.
		uiHandler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if (state == AdViewState.ViewStateLoading){
					state = AdViewState.ViewStateError;
					webView.setVisibility(View.GONE);
					webView.clearView();
					if (adView.delegate != null) { adView.delegate.AdError(adView, "Timeout loading ad."); }
					VeldeBexLog.error("Timeout loading ad " + adUrl);		
				}
			}
		}, 15000);
	}
	
	/**
	 * Constructor for a view with a predetermined base url
	 * @param parent Root view
	 * @param theAdUrl URL of the external HTML
	 */
	public VeldeBexViewImpl(VeldeBexView parent, String theAdUrl)
	{
		adView = parent;
		adUrl = theAdUrl;
		
		// This creates the Handler on the calling thread, so the object must be constructed on a
		// thread with a Looper.
		initializeViewState();
						
		// When the check fails, no web view is created and the state is Error from the start.
		if (checkSDKVersion())
		{		
			createAndAddWebView();			
			
			/**
			 *  Replace URL in template and start loading thread
			 */
				new Thread(new Runnable() {
					// The template is fetched on a new thread, so the constructor returns before
					// the HTML exists.
					public void run() {
						// Load from general template
						String template = VeldeBexTemplateHtml.GetTemplateHtmlByUrl(VeldeBexTemplateHtml.getAdHtmlUrl(adView.context));
						// String.replace substitutes every occurrence of the placeholder, not just
						// the first.
						String adHtml = template.replace(AD_URL_PLACEHOLDER, adUrl);
						finalAdHtml = adHtml;
						finalBaseUrl = AD_BASE_URL;
						
						startLoadData();
					}
				}).start(); 
				
			// The timeout starts now, so template retrieval time counts toward the 15 seconds.
			startTimeoutThread();
		}
		else
		{
			state = AdViewState.ViewStateError;
			VeldeBexLog.error("SDK version not compatible");
		}
	}
	
	/**
	 * Constructor for a view with a static html template/url and targeting in a string 
	 * @param parent Root view
	 * @param theAdHtmlUrl URL of the static html
	 */
	public VeldeBexViewImpl(VeldeBexView parent, String theAdHtmlUrl, String targeting)
	{
		// A null or whitespace-only value becomes empty, because String.replace throws on a null
		// replacement.
		if (VeldeBexStringUtils.isStringNullOrWhiteSpace(targeting))
		{
			targeting = "";
		}
				
		adView = parent;
		adUrl = theAdHtmlUrl;
		adTargeting = targeting;
		
		this.initializeViewState();
		
		if (checkSDKVersion())
		{
			this.createAndAddWebView();
			/**
			 *  Replace targeting string in template and start loading thread
			 */
				new Thread(new Runnable() {
					public void run() {
						
						// Load from specific adUrl
						String template = VeldeBexTemplateHtml.GetTemplateHtmlByUrl(adUrl);
						String adHtml = template.replace(AD_TARGETING_DATA_PLACEHOLDER, adTargeting);
						
						/**
						 * Retrieve the base html ie base href="localhost:8888/static/jacs/v1/"
						 */
						final Matcher matcher = BASE_URL_REGEXP.matcher(adHtml);
						final String baseUrl;
						
						// Only the first base tag counts; for example <BASE HREF="a/b/"> yields
						// a/b/, and a template without one falls back to the default.
						if (!matcher.find()) {
							baseUrl = AD_BASE_URL;
						} else {
							baseUrl = matcher.group(1);
						}
						
						/**
						 * Store the final html
						 */
						finalAdHtml = adHtml;
						finalBaseUrl = baseUrl;
						
						/**
						 * Actually load the data
						 */
						startLoadData();
					}
				}).start(); 
				
				startTimeoutThread();
		}
		else
		{
			state = AdViewState.ViewStateError;
			VeldeBexLog.error("SDK version not compatible");
		}
	}
	
	private void createAndAddWebView()
	{
		webView = new VeldeBexWebView(adView.context, this);
		// Hidden until AD_STARTED makes it visible.
		webView.setVisibility(View.GONE);
		// important: make sure webview fills the whole parent view
		RelativeLayout.LayoutParams webViewLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		webViewLP.leftMargin = 0;
		webViewLP.topMargin = 0;
		webView.setLayoutParams(webViewLP);
		// Added with MATCH_PARENT so the page fills the whole ad view.
		adView.addView(webView, webViewLP);
	}
	
	private void initializeViewState()
	{
		uiHandler = new Handler();
		state = AdViewState.ViewStateLoading;
		pendingAction = PendingAction.NO_ACTION;
		this.popupHash = new HashMap<String, VeldeBexPopupAction>();
		this.expandHash = new HashMap<String, VeldeBexAction>();
		
		this.expandExplicit = JUSTADVIEW_DEFAULT_EXPAND_FRAME;
		
		/**
		 * Set up interaction
		 */
		attachShakeListener();
	}
	
	private void performExpandOnUiThread()
	{
		// A second expand request while expanded does nothing.
		if (adExpanded) {
			return;
		}
		expandedContainer = new RelativeLayout(this.adView.getContext());
		
		// A view can have only one parent, so it must leave the ad view before joining the
		// container.
		adView.removeView(webView);
		
		RelativeLayout.LayoutParams webViewLP = getLayoutParamsForExpandedWebView();
		expandedContainer.addView(webView, webViewLP);
		expandedContainer.requestFocus();
		
		WindowManager.LayoutParams containerLP = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		
		// The ad view's context must be an Activity, or this cast fails.
		ViewGroup decorView = (ViewGroup) ((Activity) this.adView.getContext()).getWindow().getDecorView();
		decorView.addView(expandedContainer, containerLP);
		
		webView.setFocusable(true);
		webView.setFocusableInTouchMode(true);
		webView.requestFocus();
		adExpanded = true;
	}
	
	@SuppressWarnings({ "unused", "deprecation" })
	private void performUnExpandOnUiThread()
	{
		// A collapse while not expanded does nothing.
		if (!adExpanded) {
			return;
		}
		if (expandedContainer != null)
		{
			expandedContainer.removeView(webView);
			ViewGroup decorView = (ViewGroup) ((Activity) this.adView.getContext()).getWindow().getDecorView();
			decorView.removeView(expandedContainer);
		}				
		
		expandedContainer = null;	

		// The web view returns with fill-parent parameters, so the expanded size and margins are
		// discarded.
		RelativeLayout.LayoutParams returnLP = 	new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
	
		adView.addView(webView, returnLP);
		
		adExpanded = false;
	}
	
	public void recalcExpand()
	{
		// Applies only while expanded; setExpandFrame alone does not relayout a collapsed ad.
		if (expandedContainer == null)
		{
			return;
		}
		
		uiHandler.post(new Runnable() {
			public void run() {
				
				RelativeLayout.LayoutParams lp = getLayoutParamsForExpandedWebView();				
				webView.setLayoutParams(lp);				
			}
		});
	}
	
	private RelativeLayout.LayoutParams getLayoutParamsForExpandedWebView()
	{
		RelativeLayout.LayoutParams webViewLP = null;
		
		Rect expandRect = null;
		// Example: a 1080x1920 window with a 63-pixel status bar gives Rect(0,63,1080,1920), so
		// the web view is 1080x1857 with a top margin of 63.
		if (expandExplicit.equals(JUSTADVIEW_DEFAULT_EXPAND_FRAME))
		{
			expandRect = new Rect();
			ViewGroup decorView = (ViewGroup) ((Activity) this.adView.getContext()).getWindow().getDecorView();
			decorView.getWindowVisibleDisplayFrame(expandRect);
		}
		else
		{
			expandRect = expandExplicit;
		}
		
		webViewLP = new RelativeLayout.LayoutParams(expandRect.width(), expandRect.height());				
		webViewLP.topMargin = expandRect.top;
		webViewLP.leftMargin = expandRect.left;
		
		return webViewLP;
	}
	
	/**
	 * Takes effect at the next expand or recalcExpand; a rect equal to the sentinel restores the
	 * display-frame behaviour.
	 */
	public void setExpandFrame(Rect targetExpandFrame)
	{
		expandExplicit = targetExpandFrame;
	}
	
	/**
	 * Handle a notification from the web browser on the ad
	 * @param notification
	 */
	public void getNotificationFromWeb(String notification)
	{
		// Once in Error, every notification from the page is dropped.
		if (state != AdViewState.ViewStateError)
		{
			VeldeBexAction action = new VeldeBexAction(notification);		
			performAction(action, notification);
		}	
	}
	
	/**
	 * Process a returned action according to code
	 * @param action The action
	 * @param notification The data
	 * @return True if handled
	 */
	protected boolean performAction(VeldeBexAction action, String notification) {			
		
		// Stays true for every case that does not set it false; only an unknown collapse id and an
		// unrecognised type report false.
		boolean actionHandled = true;
		
		switch (action.actionType)
		{
		case AD_EXPANDED_ACTION:
			
			// Boolean.valueOf gives true only for "true" in any case; a missing or other value is
			// treated as a collapse.
			Boolean expanded = Boolean.valueOf(action.parameters.get("state"));
			
			if (expanded == true)
			{
				uiHandler.post(new Runnable() {
					public void run() {
						performExpandOnUiThread();
					}
				});
				
				// Stored by id so that a later collapse with the same id is accepted; a repeated
				// id overwrites the entry.
				expandHash.put(action.parameters.get("id"), action);
				
				if (this.videoAction != null)
				{
					videoAction.pauseVideo();
				}
			}
			else
			{
				String expandId = action.parameters.get("id");
				
				// A collapse with an unknown id leaves the layout alone and skips the delegate
				// call below.
				if (expandHash.containsKey(expandId))
				{
					expandHash.remove(expandId);
					
					uiHandler.post(new Runnable() {
						public void run() {
							performUnExpandOnUiThread();
						}
					});
				}
				else
				{
					actionHandled = false;
				}
			}
			
			if (actionHandled && adView.delegate != null)
			{
				adView.delegate.AdExpandedChange(adView, expanded);
			}
			
			break;
		case DATA_POPUP_TO_PAGE_ACTION:
			// Both values are escaped so that quotes or line breaks cannot end the string literal;
			// for example an id of a"b is sent as a\"b.
			String pageAction = "justcPage.dataFromPopup(\"" + escapeJsString(action.parameters.get("id")) + "\",\"" + escapeJsString(action.parameters.get("data")) + "\")";
			webView.startJavaScriptFunction(pageAction);
			break;
		case DATA_PAGE_TO_POPUP_ACTION:
			// A message for an unknown popup id is ignored.
			VeldeBexPopupAction targetPopup = popupHash.get(action.parameters.get("id"));
			if (targetPopup != null) {
				targetPopup.dataFromPage(action.parameters.get("data"));
			}
			break;	
		case REFRESH_TOUCHABLE_ACTION:
			String areasStr = action.parameters.get("areas");
			webView.refreshAreas(areasStr);
			break;
		case RESIZE_CONTENT_ACTION:
			if (videoAction != null)
			{				
				// Page coordinates are multiplied by the web view scale and floored; for example a
				// left of 10.7 at scale 1.5 gives 16. A missing or non-numeric value makes
				// Float.valueOf throw.
				int left = (int) Math.floor(Float.valueOf(action.parameters.get("left")) * webView.getScale());
				int top = (int) Math.floor(Float.valueOf(action.parameters.get("top")) * webView.getScale());
				int width = (int) Math.floor(Float.valueOf(action.parameters.get("width")) * webView.getScale());
				int height = (int) Math.floor(Float.valueOf(action.parameters.get("height")) * webView.getScale());
								
				videoAction.resizeVideo(left, top, width, height);
			}
			break;
		case OPEN_POPUP_ACTION:
			// The popup is built from the raw notification text, not from the parsed action.
			VeldeBexPopupAction popupAction = new VeldeBexPopupAction(notification, this);
			popupHash.put(action.parameters.get("id"), popupAction);
			if (videoAction != null)
			{
				videoAction.pauseVideo();
			}
			break;
		case CLOSE_POPUP_ACTION:
			VeldeBexPopupAction closingPopup = popupHash.get(action.parameters.get("id"));
			
			if (closingPopup != null)
			{
				closingPopup.stopAction();
				popupHash.remove(action.parameters.get("id"));
			}
			
			break;
		case LOG_ACTION:
			VeldeBexLog.debug(action.parameters.get("data"));
			break;
		// The state becomes Loaded before the queued call runs, because initAd only calls the page
		// in Loaded and startAd needs at least Loaded.
		case PAGE_LOADED_ACTION:
			/**
			 * Once the page is loaded, start retrieving metadata from xml file
			 */
			this.state = AdViewState.ViewStateLoaded;
			webView.beginLoadMetadata();
			
			// Fulfill pending action immediately
			switch (pendingAction)
			{
			
				// Example: initAd called during loading queued INIT_AD, and now runs as
				// justcPage.initAd().
				case INIT_AD:
					this.initAd();
					break;
				case START_AD:
					this.startAd();
					break;
				default:
					break;
			
			}
			pendingAction = PendingAction.NO_ACTION;
			break;
		case AD_LOADED_ACTION:
			this.state = AdViewState.ViewStateInitialized;
			if (adView.delegate != null)
			{
				adView.delegate.AdLoaded(adView);
			}
			break;
		case AD_ERROR_ACTION:
			// After this, getNotificationFromWeb ignores all further page notifications.
			this.state = AdViewState.ViewStateError;
			webView.setVisibility(View.GONE);
			if (adView.delegate != null)
			{
				adView.delegate.AdError(adView, "Error displaying ad");
			}
			break;
		case AD_STARTED_ACTION:			
			this.state = AdViewState.ViewStateRun;
			webView.setVisibility(View.VISIBLE);	
			// Shake detection runs only while the ad plays; the stop and pause cases pause it
			// again.
			shakeListener.resume(adView.context);
			if (adView.delegate != null)
			{
				adView.delegate.AdStarted(adView);
			}
			break;
		case AD_STOPPED_ACTION:
			this.state = AdViewState.ViewStateStop;
			webView.setVisibility(View.GONE);	
			shakeListener.pause();
			
			if (videoAction != null)
			{
				videoAction.stopAction();
				videoAction = null;
			}
			
			if (adView.delegate != null)
			{
				adView.delegate.AdStopped(adView);
			}
			break;
		case AD_PAUSED_ACTION:					
			shakeListener.pause();
			if (adView.delegate != null)
			{
				adView.delegate.AdPaused(adView);
			}
			break;
		case AD_PLAYING_ACTION:
			shakeListener.resume(adView.context);
			if (adView.delegate != null)
			{
				adView.delegate.AdPlaying(adView);
			}
			break;
		case AD_IMPRESSION_ACTION:
			if (adView.delegate != null)
			{
				adView.delegate.AdImpression(adView);
			}
			break;
		case AD_CLICK_THRU_ACTION:
			// When the page says the player handles it, the URL is opened here; the delegate is
			// told in either case, with false as the third argument.
			Boolean handledByPlayer = Boolean.valueOf(action.parameters.get("playerHandles"));
			
			if (handledByPlayer){
				
				String url = action.parameters.get("url");
				this.performClickthruAction(url);
			}
			
			if (adView.delegate != null)
			{
				adView.delegate.AdClickThru(adView, action.parameters.get("url"), false);
			}
			break;
		case AD_INTERACTION_ACTION:
			// The video is paused only if it is playing and it asks to be paused on interaction.
			if (videoAction != null && videoAction.isVideoPlaying() && videoAction.shouldPauseOnAdInteraction()){
				videoAction.pauseVideo();
			}
			if (adView.delegate != null)
			{
				adView.delegate.AdInteraction();
			}
			break;
		case AD_LINEAR_CHANGE_ACTION:
			// True replaces any current video action with a new one built from the notification;
			// false stops and clears it.
			adLinear = Boolean.valueOf(action.parameters.get("state"));
			
			if (adLinear)
			{
				if (videoAction != null)
				{
					videoAction.stopAction();
					videoAction = null;
				}
				
				videoAction = new VeldeBexVideoAction(notification, this);
			}
			else
			{
				if (videoAction != null)
				{
					videoAction.stopAction();
					videoAction = null;
				}
			}
			
			
			if (adView.delegate != null)
			{
				adView.delegate.AdLinearChange(adView, adLinear);
			}
			
			break;
		case AD_PLAY_VIDEO_ACTION:
			
			if (videoAction != null)
			{
				videoAction.stopAction();
			}
			
			// Any previous video action is stopped and replaced, whether or not it was still
			// running.
			videoAction = new VeldeBexNativePlayVideoAction(notification, this);
			
			break;
		case AD_STOP_VIDEO_ACTION:
			if (videoAction != null)
			{
				videoAction.stopAction();
				videoAction = null;
			}
			break;
		default:
			// Unknown types are logged and reported as not handled.
			actionHandled = false;
			VeldeBexLog.warn("Didn't handle an action of type: " + action.actionType);
			break;
		}
		
		return actionHandled;
	}
	
	/**
	 * Perform a forced click on a URL
	 * @param url
	 */
	
	private void performClickthruAction(String url){
		VeldeBexLog.debug("Clickthrough action handled by player: " + url);
		
		try {
			// ACTION_VIEW lets any app that handles the URI open it; with no handler the exception
			// is logged and the click is dropped.
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			this.adView.getContext().startActivity(browserIntent);
		} catch (ActivityNotFoundException anfe) {
			VeldeBexLog.debug("Activity was not found for URL: " + url + ", failing silently.");
		}
	}
	
	/**
	 * Needed by the VeldeBexVideoAction, notify underlying javascript about video finish
	 */
	public void onVideoStateChange(VideoState videoState)
	{
		// Notify delegate, perform cleanup			
		if (videoState == VideoState.VIDEO_ERROR)
		{
			// On an error the page gets a completion call without a percentage, then the video
			// action is discarded.
			String completedJs = "justcPage.videoCompleted(\"" + escapeJsString(videoAction.getVideoId()) + "\")";
			webView.startJavaScriptFunction(completedJs);
			
			videoAction.stopAction();
			videoAction = null;
			
		}
		else if (videoState == VideoState.VIDEO_COMPLETED)
		{
			
			String completedJs = "justcPage.videoCompleted(\"" + escapeJsString(videoAction.getVideoId()) + "\",100)";
			webView.startJavaScriptFunction(completedJs);
			
			// If the video does not ask to be removed, it stays the current video action.
			if (videoAction.shouldRemoveWhenComplete()){
				videoAction.stopAction();
				videoAction = null;
			}
			
			if (adView.delegate != null)
			{
				adView.delegate.AdVideoComplete(adView);
			}
			
		}
		else if (videoState == VideoState.VIDEO_STARTED)
		{
			if (adView.delegate != null)
			{
				adView.delegate.AdVideoStart(adView);
			}
		}
	}
	
	/**
	 * Push callback on quartile completion
	 */
	
	public void onVideoQuartileCompleted(VideoState videoState){
		
		// The percentage is 25 times the quartile count; for example 2 quartiles sends 50.
		String completedJs = "justcPage.videoCompleted(\"" + escapeJsString(videoAction.getVideoId()) + "\"," + (25*videoState.quartilesCompleted()) + ")";
		webView.startJavaScriptFunction(completedJs);
		
		if (adView.delegate != null)
		{
			// Only counts 1 to 3 reach the delegate; any other count only notifies the page.
			switch (videoState.quartilesCompleted()){			
				case 1:
					adView.delegate.AdVideoFirstQuartile(adView);
					break;
				case 2:
					adView.delegate.AdVideoMidpoint(adView);
					break;
				case 3:
					adView.delegate.AdVideoThirdQuartile(adView);
					break;
				default:
					break;
				
			}
		}
	}
	

	protected void stopExpand()
	{
		// The values are copied before clearing, so the loop runs over a snapshot and the map is
		// already empty when the collapse calls reach the page.
		Collection<VeldeBexAction> expandsToStop = new ArrayList<VeldeBexAction>(this.expandHash.values());
		this.expandHash.clear();
		
		for (VeldeBexAction expandAction : expandsToStop)
		{
			String id = expandAction.parameters.get("id");
			
			String collapseAction = "justcPage.collapseAd(\"" + escapeJsString(id) + "\")";
			webView.startJavaScriptFunction(collapseAction);
		}
	}
	
	/**
	 * Encode a value for use inside a double-quoted JavaScript string literal
	 */
	private static String escapeJsString(String value)
	{
		// A null value becomes the text "null"; each character is then mapped on its own.
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
			case '\\': sb.append("\\\\"); break;
			case '"': sb.append("\\\""); break;
			case '\'': sb.append("\\'"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			default:
				if (c < 0x20 || c == '<' || c == '>' || c == '\u2028' || c == '\u2029')
				{
					sb.append(String.format("\\u%04x", (int) c));
				}
				else
				{
					sb.append(c);
				}
				break;
			}
		}
		return sb.toString();
	}
	
	protected void stopPopup()
	{
		// Every popup is stopped before the map is emptied; the loop itself does not change the
		// map.
		for (VeldeBexPopupAction popupAction : this.popupHash.values())
		{
			popupAction.stopAction();
		}
		
		this.popupHash.clear();
	}
	
	/*
	 * Listen for a shake and push notification to js
	 */
	private void attachShakeListener(){
		
		// Created here but only resumed once the ad starts or plays.
		shakeListener = new ShakeListener();
		shakeListener.setShakeListener(new ShakeListener.OnShakeListener() {
			
			@Override
			public void onShake() {
				
				VeldeBexLog.debug("WOAH THAT WAS A SHAKE");
				webView.startJavaScriptFunction("justcPage.shakeAd()");
			}
		});
	}
	
	/**
	 * Public methods for cross platform interaction
	 */
	public boolean getAdLinear()
	{
		return adLinear;
	}
	
	public boolean getAdExpanded()
	{
		return adExpanded;
	}
	
	public void initAd()
	{
		// While loading, INIT_AD is queued unless START_AD is already pending; in Loaded the page
		// is called at once; in any other state the call is ignored.
		if ((state == AdViewState.ViewStateLoading) && (pendingAction.compareTo(PendingAction.INIT_AD) < 0))
		{
			pendingAction = PendingAction.INIT_AD;
		}
		else if (state == AdViewState.ViewStateLoaded)
		{
			webView.startJavaScriptFunction("justcPage.initAd()");
		}	
	}
	
	public void startAd()
	{
		// Below Loaded, including Error and Stop, the call is queued and overrides a pending
		// INIT_AD.
		if (state.compareTo(AdViewState.ViewStateLoaded) >= 0)
		{
			webView.startJavaScriptFunction("justcPage.startAd()");
		}
		else
		{
			pendingAction = PendingAction.START_AD;
		}
	}
	
	public void stopAd()
	{
		// While running, video and popups are stopped before the page is asked to stop.
		if (state == AdViewState.ViewStateRun)
		{	
			if (videoAction != null)
			{
				videoAction.stopAction();
				videoAction = null;
			}
			
			stopPopup();
			webView.startJavaScriptFunction("justcPage.stopAd()");
		}
		else
		{
			// In any other state this cancels every posted runnable, including the timeout and a
			// pending page load, detaches the delegate and stops the web view loading.
			uiHandler.removeCallbacksAndMessages(null);
			adView.setDelegate(null);
			pendingAction = PendingAction.NO_ACTION;
			webView.stopLoading();
		}
	}
	
	public void resizeAd()
	{
		if (state.compareTo(AdViewState.ViewStateLoaded) >= 0)
		{
			webView.startJavaScriptFunction("justcPage.resizeAd()");
		}
	}
	
	public void expandAd()
	{
		if (state == AdViewState.ViewStateRun)
		{
			webView.startJavaScriptFunction("justcPage.expandAd();");
		}
	}
	
	public void collapseAd()
	{
		if (state == AdViewState.ViewStateRun)
		{
			webView.startJavaScriptFunction("justcPage.collapseAd();");
		}
	}
	
	public void pauseAd()
	{
		if ((state == AdViewState.ViewStateRun))
		{
			// Reset on each pause, so resumeAd restarts video only if this pause stopped a playing
			// one.
			resumePlay = false;
			
			if ((this.videoAction != null) && this.videoAction.isVideoPlaying())
			{				
				this.videoAction.pauseVideo();
				resumePlay = true;				
			} 
		
			webView.startJavaScriptFunction("justcPage.pauseAd();");
		}
	}
	
	public void resumeAd()
	{
		if (state == AdViewState.ViewStateRun)
		{
			webView.startJavaScriptFunction("justcPage.resumeAd();");
			
			// The page resumes first, then the video, but only if pauseAd had paused it.
			if ((this.videoAction != null) && this.resumePlay)
			{
				this.videoAction.resumeVideo();
			} 
		}
	}	
	
	/**
	 * Retrieve metadata from loaded XML as string and push it down api
	 */
	public void retrieveMetadata(String data)
	{
		// The delegate is called only when parsing returns a non-null table.
		Hashtable<String, String> hash = VeldeBexStringUtils.ParseXmlStringToDictionary(data);
		
		if (adView.delegate != null && hash != null)
		{
			adView.delegate.AdMetadataLoaded(hash);
		}
	}
	
	public ViewGroup getDecorView()
	{
		return (ViewGroup) ((Activity) this.adView.getContext()).getWindow().getDecorView();
	}
	
	public ViewGroup getContainerView()
	{
		// While expanded, views such as video are placed over the decor view rather than inside
		// the ad view.
		if (adExpanded)
		{
			return getDecorView();
		}
		else
		{
			return adView;
		}
	}
	
	/**
	 * Ask webview for the scale factor
	 * @return
	 */	
	public float getWebViewScale()
	{
		return webView.getScale();
	}
	
	/**
	 * Ask webview for the scaled x offset
	 * @return
	 */	
	public int getOffsetX()
	{
		// Offsets are 0 while collapsed; once expanded they are the web view's position in its
		// container, set from the expand frame margins.
		if (!adExpanded)
		{
			return 0;
		}
		else
		{
			return webView.getLeft();
		}
	}
	
	/**
	 * Ask webview for the scaled y offset
	 * @return
	 */	
	public int getOffsetY()
	{
		if (!adExpanded)
		{
			return 0;
		}
		else
		{
			return webView.getTop();
		}
	}		
	
	public boolean handleBackKeyPressed()
	{	
		// The back key is consumed while expanded, even though collapseAd only reaches the page in
		// the Run state.
		if (adExpanded)
		{
			collapseAd();
			return true;
		}
		
		return false;
	}
	
}
