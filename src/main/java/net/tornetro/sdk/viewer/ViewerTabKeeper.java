package net.tornetro.sdk.viewer;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import app.websettings.DelegatingWebSettings;
import net.tornetro.sdk.api.IPageLoadEvents;
import net.tornetro.sdk.config.DisableableGate;
import net.tornetro.sdk.utils.Logger;
import net.tornetro.sdk.utils.callbacks.CallbackRegistry;

/**
 * Holds one WebView, or two when preloading is on. One is the active tab on screen, and the other
 * loads the most likely next article in the background, so that showing it only needs a switch.
 */
@Singleton
public class ViewerTabKeeper {
	public static final String TAG = "Viewer:";
	
	private static final String BLANK_URL = "about:blank";

	private boolean activeWebViewIsLoading = false;  
	private final Set<TabData> tabs = new HashSet<TabData>();
	private TabData activeTab = null;
	private WebSettings mockWebSettings;
	private final CallbackRegistry<Runnable> tabSwitchCallback = new CallbackRegistry<Runnable>();
	private WebViewClient externalWebViewClient;
	private IPageLoadEvents pageLoadExternalEvents;
	
	public boolean preloadFeatureIsActive = false;
	
	@Inject
	Context context;
	
	@Inject
	WebViewConverter webViewConverter;

	private IWebSettingsSetter webViewSettingsModifier;


	@Inject
	public ViewerTabKeeper() {
		//This is a singleton, injected through Dagger
	}

	public int getTabsCount() {
		// One tab shows a page; the second exists only to preload into.
		return this.preloadFeatureIsActive ? 2 : 1;
	}
	
	/**
	 * Must run before the first getSettings, displayUrl or preload, because the webviews and their
	 * settings are built only once.
	 */
	public void init(IWebSettingsSetter webViewSettingsModifier) {
		this.webViewSettingsModifier = webViewSettingsModifier;
	}
	
	public TabData getActiveTab() {
		return this.activeTab;
	}

	public void setPageLoadEventsCallback(WebViewClient externalWebViewClient, IPageLoadEvents pageLoadExternalEvents) {
		this.externalWebViewClient = externalWebViewClient;
		this.pageLoadExternalEvents = pageLoadExternalEvents;
	}

	public void addTabSwitchCallback(Runnable callback) {
		this.tabSwitchCallback.add(callback);
	}
	
	public void removeTabSwitchCallback(Runnable callback) {
		this.tabSwitchCallback.remove(callback);
	}
	
	private TabData findWebViewWithLoadedUrl(String articleUrl) {
		for (TabData tab : this.tabs) {
			// articleUrl must be non-null. The match is an exact string compare with the tab's
			// current URL.
			if (articleUrl.equals(tab.webView.getUrl())) {
				return tab;
			}
		}

		return null;
	}
	
	@TargetApi(11)
	public void onPause() {
		for (TabData tab : this.tabs) {
			tab.webView.onPause();
		}
	}
	
	public void pauseTimersAcrossApp() {
		for (TabData tab : this.tabs) {
			tab.webView.pauseTimers();
		}
	}

	public void resumeTimersAcrossApp() {
		for (TabData tab : this.tabs) {
			tab.webView.resumeTimers();
		}
	}
	
	@TargetApi(11)
	public void onResume() {
		for (TabData tab : this.tabs) {
			tab.webView.onResume();
		}
	}
	
	private TabData findEmptyWebView() {
		for (TabData tab : this.tabs) {
			if (isWebViewEmpty(tab.webView)) {
				return tab;
			}
		}
		
		return null;
	}

	private boolean isWebViewEmpty(WebView webView) {
		String webViewUrl = webView.getUrl();
		// A null URL means the tab has never loaded anything.
		return webViewUrl == null || BLANK_URL.equals(webViewUrl);
	}

	private void clearWebview(WebView webView) {
		// An empty tab is left alone, which avoids an extra page load.
		if (! isWebViewEmpty(webView)) {
			webView.loadUrl(BLANK_URL);
		}
	}
	
	private void switchToWebview(TabData desiredTab) {
		if (desiredTab == null) {
			Logger.e(TAG, "switchToWebview desiredTab is NULL - logic error, should never happen");
			return;
		}
		
		// Callbacks fire only on an actual change, not when re-selecting the active tab.
		if (desiredTab != this.activeTab) {
			this.activeTab = desiredTab;
			
			Logger.d(TAG, "Switching to webview", System.identityHashCode(this.activeTab));
			
			this.tabSwitchCallback.dispatch(new CallbackRegistry.Invoker<Runnable>() {
				@Override
				public void invoke(Runnable callback) {
					callback.run();
				}
			});
		}
	}
	
	private void initWebView(final TabData tab) {
		//Do the Tenseraification
		this.webViewConverter.tenserifyWebview(
				tab.webView,
				
				new WebViewClient() {
					// Tab captured so the callbacks below can tell background tabs from the one on
					// screen.
					final TabData ownerTab = tab;

					@Override
					public void onPageStarted(WebView view, String url,
							Bitmap favicon) {
						// Set for every tab, active or not. The marker is replaced by the total
						// milliseconds once the page has loaded.
						tab.loadTiming = "...";
						
						//We only care about the callbacks from the activeTab webview, others could be loading in the background for preload
						if (this.ownerTab == ViewerTabKeeper.this.activeTab) {
							activeWebViewIsLoading = true;

							// Read the field once, so the null check and the call see the same
							// client.
							WebViewClient externalWebViewClientTemp = externalWebViewClient;
							if (externalWebViewClientTemp != null) {
								externalWebViewClientTemp.onPageStarted(view, url, favicon);
							}
						}
					}

					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						//We only care about the callbacks from the activeTab webview, others could be loading in the background for preload
						if (this.ownerTab == ViewerTabKeeper.this.activeTab) {
							WebViewClient externalWebViewClientTemp = externalWebViewClient;
							if (externalWebViewClientTemp != null) {
								return externalWebViewClientTemp.shouldOverrideUrlLoading(view, url);
							}
						}

						// Background tabs let the WebView load the URL itself.
						return false;
					}
				}, 
				
				new IPageLoadEvents() {
					@Override
					public void onPageLoaded(WebView view, String url, long loadTotalMs) {
						tab.loadTiming = String.valueOf(loadTotalMs);
						
						//We only care about the callbacks from the activeTab webview, others could be blank OR loading in the background for preload
						if (tab == ViewerTabKeeper.this.activeTab) {
							activeWebViewIsLoading = false;
							
							IPageLoadEvents pageLoadExternalEventsTemp = pageLoadExternalEvents;
							if (pageLoadExternalEventsTemp != null) {
								pageLoadExternalEventsTemp.onPageLoaded(view, url, loadTotalMs);
							}
						}
					}
				}
		);
	}
	
	private void createWebViews() {
		//WebViews init
		for (int i = 0; i < this.getTabsCount(); i++) {
			final WebView alternateWebView = new WebView(this.context);
			alternateWebView.setLayoutParams(new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, 
					FrameLayout.LayoutParams.MATCH_PARENT
			));

			final TabData tab = new TabData(alternateWebView);
			this.tabs.add(tab);
			this.initWebView(tab);
		}
		
		//Make the first webview of the set active by default
		TabData randomWebviewFromTheSet = this.tabs.iterator().next();
		// Whichever tab the set yields first becomes active, so activeTab is never null after
		// creation.
		switchToWebview(randomWebviewFromTheSet);
		
		//Mock WebSettings that apply every change to the settings of all webviews
		HashSet<WebSettings> delegatedSettings = new HashSet<>();
		for (TabData tab : this.tabs) {
			delegatedSettings.add(tab.webView.getSettings());
		}
		
		//Use the original WebView.getSettings() implementation when there is just one webview
		if (this.preloadFeatureIsActive) {
			this.mockWebSettings = new DelegatingWebSettings(delegatedSettings);
		}
		else {
			// A single tab uses its own settings object directly.
			this.mockWebSettings = randomWebviewFromTheSet.webView.getSettings();
		}
		
		if (this.webViewSettingsModifier != null) {
			// Applied after creation so every tab receives the same settings.
			this.webViewSettingsModifier.onModifySettings(this.mockWebSettings);
			//The settings are modified only once
			this.webViewSettingsModifier = null;
		}
	}
	
	private void lazyInitialization() {
		// Tabs are never removed, so this builds the webviews only once.
		boolean tabsUninitialized = this.tabs.isEmpty();
		if (tabsUninitialized) {
			this.createWebViews();
		}
	}
	
	public WebSettings getSettings() {
		this.lazyInitialization();
		return this.mockWebSettings;
	}
	
	private void preloadUrl(final String articleUrl, final boolean isInSight) {
		this.lazyInitialization();
		Logger.d(TAG, "preloadUrl", articleUrl, "isInSight?", isInSight);
		
		TabData selectedTab = this.findWebViewWithLoadedUrl(articleUrl);
		
		//A. If the preloadable Url is not in any of the webviews, then load it into a different webview than our main one
		if (selectedTab == null) {
			//Pick any webview out of the Set - except for the activeTab one
			for (TabData tab : this.tabs) {
				// With a single tab, no other tab exists and selectedTab stays null.
				if (this.activeTab != tab) {
					selectedTab = tab;
					break;
				}
			}
			Logger.d(TAG, "preloadUrl, A. Selected other webview to load into:", System.identityHashCode(selectedTab));

			//Clear the alternate webview prior to loading in the preloadable URL, should such an alternate webview exist
			if (selectedTab != null) {
				this.clearWebview(selectedTab.webView);
				selectedTab.webView.loadUrl(articleUrl);
			}
		}
		else {
			Logger.d(TAG, "preloadUrl, A. Url already loaded into webview:", System.identityHashCode(selectedTab));
		}
		
		//If the WebView is currently NOT visible: 
		//B. Try and find an empty webview to put the detail URL into
		if (! isInSight) {
			final TabData emptyTab = this.findEmptyWebView();
			Logger.d(TAG, "preloadUrl, B. emptyTab:", System.identityHashCode(emptyTab));
			// If the preloaded page ended up in the active tab, clearing it would wipe the page we
			// are about to show.
			boolean needsClear = emptyTab == null && selectedTab != this.activeTab; // the active one may be the one to show
			
			//C. If we cannot find one - then clear the currently active one, just so we don't display previous website
			if (needsClear) {
				Logger.d(TAG, "preloadUrl, C. needsClear, so clearing the active webview:", System.identityHashCode(this.activeTab));
				this.clearWebview(this.activeTab.webView);
			}
			
			this.switchToWebview(selectedTab);
		}
	}
	
	public void preloadWhileWebviewVisible() {
		//Don't preload if it's disabled
		if (! this.preloadFeatureIsActive) {
			return;
		}
		
		FeedData feed = FeedData.getFeed();
		if (feed == null || feed.items.isEmpty()) {
			return;
		}
		// In sight, so the active tab is neither cleared nor switched.
		this.preloadUrl(feed.getMostLikelyItem().url, true);
	}
	
	public boolean displayUrl(String articleUrl) {
		this.lazyInitialization();
		
		Logger.d(TAG, "displayUrl", articleUrl);
		TabData selectedWebView = this.findWebViewWithLoadedUrl(articleUrl);
		Logger.d(TAG, "displayUrl, 1. selectedWebView with loaded URL:", System.identityHashCode(selectedWebView));
		
		boolean needsToLoad = selectedWebView == null; 
		if (needsToLoad) {
			//B. Try and find an empty webview to put the detail URL into
			selectedWebView = this.findEmptyWebView();
			Logger.d(TAG, "displayUrl, 2. selectedWebView that is EMPTY:", System.identityHashCode(selectedWebView));
			boolean needsClear = selectedWebView == null; 
			
			//C. If we cannot find one - then load into the currently active one
			if (needsClear) {
				selectedWebView = this.activeTab;
				// Fallback: the new URL replaces whatever the active tab was showing.
				Logger.w(Logger.LOG_USER_ACTIVITY, TAG, "displayUrl, 3. Shouldn't get here because there should always be an empty webview ready. selectedWebView that is the active one to be cleared:", System.identityHashCode(selectedWebView));
			}
			
			selectedWebView.webView.loadUrl(articleUrl);
		}
		
		this.switchToWebview(selectedWebView);
		
		// The page is ready only when the URL was already in a tab and the now-active tab has not
		// reported a start without a finish.
		final boolean pageIsReady = ! needsToLoad && ! this.activeWebViewIsLoading;
		
		if (pageIsReady) {
			this.preloadWhileWebviewVisible();
		}
		
		// Returns true when the caller should expect a page load to complete; returns false when
		// the page was already there.
		return ! pageIsReady;
	}

	public void preloadMostLikelyArticle() {
		if (!this.preloadFeatureIsActive) {
			return;
		}

		Logger.d(TAG, "preloadMostLikelyArticle");

		FeedData feed = FeedData.getFeed();
		if (feed == null || feed.items.isEmpty()) {
			return;
		}
		
		//See if DisableableGate allows it, and bail if not
		if (!DisableableGate.isEnabled()) {
			return;
		}

		FeedItem feedItem = feed.getMostLikelyItem();
		// Only items of type "webpage" are preloaded.
		if (feedItem.type.equals("webpage")) {
			preloadUrl(feedItem.url, false);
		}
	}
	
	public interface IWebSettingsSetter {
		void onModifySettings(WebSettings webSettings);
	}
}
