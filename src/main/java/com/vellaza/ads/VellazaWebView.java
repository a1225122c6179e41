/*
 * WebView subclass with an activity field that changes key-up handling: a back-key event whose
 * action is down goes to the superclass key-down handler, and every other event goes to normal
 * key-up handling.
 */
package com.vellaza.ads;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.webkit.WebView;

public class VellazaWebView extends WebView {
	Activity _activity;
	
	public VellazaWebView(Context context) {
		super(context);
	}
	
	public VellazaWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VellazaWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				return super.onKeyDown(keyCode, event);
		    }
			
		}
		return super.onKeyUp(keyCode, event);
	}
	

}
