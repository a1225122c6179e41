/*
 * Stores and reads name=value cookies for the SDK's base domain through the platform
 * CookieManager, kept as a lazily created singleton by start. Every call to start also writes the
 * hashed device id cookie. Each write carries a seven-day max-age and is followed by a sync. On
 * API 10 and below, writes go to each listed fallback host instead of the dotted base domain.
 */
package com.vellaza.ads;

import android.content.Context;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.util.concurrent.TimeUnit;

public final class VellazaCookieStorage {
	
	final String baseDomain = "vellaza.com";
	final String fallbackGingerbreadDomains[] = { "live.vellaza.com" };
	
    /**
     * Seven days in seconds, 604800, used as the max-age of every cookie written.
     */
    static final long UNIQUE_TIMEOUT_SEC = TimeUnit.SECONDS.convert(7, TimeUnit.DAYS);	
    static final String SP_DEVICE_SERIAL_COOKIE_PREFIX = "udi";
    
    CookieSyncManager cSyncMgr;
    CookieManager cMgr;

    String remoteUrl;
    
	static VellazaCookieStorage _self = null;
	
	public static void start(Context ctx) {
		if (_self == null) {
			_self = new VellazaCookieStorage(ctx);
		}
		
		_self.set(SP_DEVICE_SERIAL_COOKIE_PREFIX, VellazaUtils.getUUID(ctx));
	}
	
	public class ErrorCookieDoesNotExists extends Exception
	{
		static final long serialVersionUID = 784754755L;
		//Constructors
		 public ErrorCookieDoesNotExists() { super(); }
		 public ErrorCookieDoesNotExists(String message) { super(message); }
		 public ErrorCookieDoesNotExists(Throwable cause) { super(cause); }
		 public ErrorCookieDoesNotExists(String message, Throwable cause) { super(message, cause); }
	}
	
	public VellazaCookieStorage(Context ctx) {
		this.cSyncMgr = CookieSyncManager.createInstance(ctx);
		this.cMgr = CookieManager.getInstance();
		
		if (!this.cMgr.acceptCookie())
		{
			this.cMgr.setAcceptCookie(true);	
		}

		if (Build.VERSION.SDK_INT > 10)
		{ // only above Android 2.3
			cMgr.removeExpiredCookie();
		}
	}
	
	public void set(String cookieName, String value, String[] gingerbreadMutipleDomains) {
		String cookieResponse = cookieName + "=" + value + "; path=/; max-age=" + UNIQUE_TIMEOUT_SEC + ";";
		
		if (Build.VERSION.SDK_INT <= 10
			&& gingerbreadMutipleDomains != null
			&& gingerbreadMutipleDomains.length > 0)
		{
			for(String url: gingerbreadMutipleDomains) {
				this.cMgr.setCookie(url, cookieResponse);
			}
		}
		else {
			this.cMgr.setCookie("." + baseDomain, cookieResponse);	
		}
		
		this.cSyncMgr.sync();
	}

	public void set(String cookieName, String value) {
		set(cookieName, value, fallbackGingerbreadDomains);
	}
	
	/**
	 * Scans the semicolon-separated cookie list for an entry starting with name=, so asking for
	 * udi matches "udi=abc" but not "udix=abc", and returns the text after the equals sign. It
	 * throws when the cookie is absent or no cookies exist.
	 */
	public String get(String cookieName) throws Throwable  {
		String cookiesListRfc = this.cMgr.getCookie("." + baseDomain);
		
		if (cookiesListRfc != null) {
			String[] allVellazaCookies = cookiesListRfc.split(";");
			
			for(String cookieEntry: allVellazaCookies) {
				cookieEntry = cookieEntry.trim();
				
				if (cookieEntry.startsWith(cookieName + "=")) {
					return cookieEntry.substring((cookieName + "=").length());
				}
			}
		}
		
		throw new ErrorCookieDoesNotExists();
	}
	
	/**
	 * Removes cookies only above API 10 but syncs in every case.
	 */
	public void clearAll() {
		if (Build.VERSION.SDK_INT > 10) { // only above Android 2.3
			cMgr.removeAllCookie();
		}
		this.cSyncMgr.sync();	
	}	
}
