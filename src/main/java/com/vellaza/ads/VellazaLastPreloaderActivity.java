/*
 * Full-screen activity that shows a preloader ad for the space id passed in its intent extras.
 * onCreate starts the SDK if needed, because the banner constructor builds no WebView otherwise.
 * It sets preloader mode and turns auto-rotation off before load, since load builds the URL from
 * them, then moves the WebView into this activity. onDestroy tears the banner down.
 */
package com.vellaza.ads;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class VellazaLastPreloaderActivity extends Activity {

	private VellazaBannerAdView bannerAdView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!VellazaSDK.isReady()) {
			VellazaSDK.start(this);
		}
		
		Intent it = getIntent();
		Bundle extras = it.getExtras();

		int spaceId = extras.getInt("spaceId");
		
		bannerAdView = new VellazaBannerAdView(this, VellazaBannerAdView.BANNER_SIZE_FULL_SCREEN, spaceId);
		bannerAdView.setAutoRotation(false);
		bannerAdView.setTypePreloader(true);
		bannerAdView._setDedicatedActivityOwner(true);
		bannerAdView.load();
		bannerAdView._moveViewIntoActivity(this);
	}

	@Override
	public void onDestroy() {
		bannerAdView.destroy();
		super.onDestroy();
	}
	
	@Override
	public void finish()
	{
		super.finish();
	}
	
}
