package net.tornetro.sdk.viewer;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import net.tornetro.sdk.api.IPageLoadEvents;

/**
 * Installs a ProxyWebViewClient on a WebView and routes its page events to the given callbacks.
 */
@Singleton
public class WebViewConverter {
	@Inject
	Provider<ProxyWebViewClient> tornetroWebViewClient;
	
	
	@Inject
	public WebViewConverter() {
		//This is a singleton, injected through Dagger
	}
    
	/**
	 * Replaces any WebViewClient already set on the WebView. Later calls on the same WebView
	 * discard the previous callbacks.
	 */
	public void tenserifyWebview(
    		WebView webView, 
    		WebViewClient externalWebViewClient,
    		IPageLoadEvents pageLoadEvents) {
    	//Do the Tenseraification - a fresh proxy client per webview, forwarding to the given callbacks: 
    	final ProxyWebViewClient tornetroWebViewClientObj = this.tornetroWebViewClient.get();
    	tornetroWebViewClientObj.setPageEvents(externalWebViewClient, pageLoadEvents);
    	webView.setWebViewClient(tornetroWebViewClientObj);
    }
}
