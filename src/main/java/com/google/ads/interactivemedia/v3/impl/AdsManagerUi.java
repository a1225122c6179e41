/*
 * Drives on-screen rendering of one linear ad inside the display container's ad view group, in
 * either the native or the web-view UI style chosen by the settings object. playAd releases any ad
 * already showing before rendering the new one. renderAd builds the renderer for the current
 * style, and release undoes that work. Progress updates reach only the native renderer. A nested
 * listener turns the native renderer's skip, skip-shown and click callbacks into videoDisplay
 * events sent through the dispatcher under this ad's id.
 */
package com.google.ads.interactivemedia.v3.impl;

import android.content.Context;
import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdError;
import com.google.ads.interactivemedia.v3.api.BaseDisplayContainer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.google.ads.interactivemedia.v3.impl.a.d;
import com.google.ads.interactivemedia.v3.impl.a.e;
import com.google.ads.interactivemedia.v3.impl.a.f;
import com.google.ads.interactivemedia.v3.impl.data.b;

public class AdsManagerUi implements ab.b {

  private BaseDisplayContainer displayContainer;
  private final String adId;
  private x eventDispatcher;
  private z uiSettings;
  private e nativeAdRenderer;
  private f webViewAdRenderer;
  private b linearAd;
  private AdUiListener uiListener;
  private Context context;

  public AdsManagerUi(String adId, z uiSettings, x eventDispatcher,
                      BaseDisplayContainer displayContainer, Context context) throws AdError {
    // Only these two styles are accepted, and any other value fails construction with a PLAY-type
    // internal error. Because of this, later code can treat anything other than nativeUi as the
    // web-view style.
    if (uiSettings.b() != w.a.nativeUi && uiSettings.b() != w.a.webViewUi) {
      throw new AdError(AdError.AdErrorType.PLAY, AdError.AdErrorCode.INTERNAL_ERROR,
          "AdsManagerUi is used for an unsupported UI style: " + uiSettings.b());
    }
    this.uiSettings = uiSettings;
    this.eventDispatcher = eventDispatcher;
    this.context = context;
    this.adId = adId;
    this.displayContainer = displayContainer;
    this.uiListener = new AdUiListener();
  }

  public void playAd(b linearAd) {
    // Releasing first means at most one renderer and one ad view are held at a time.
    if (this.linearAd != null) {
      this.release();
    }
    // Non-linear ads are ignored, so after an earlier ad was released the manager is left with no
    // current ad.
    if (linearAd.isLinear()) {
      this.linearAd = linearAd;
      renderAd(linearAd);
    }
  }

  public void release() {
    // Only the native branch removes a view from the container and calls a on the dispatcher with
    // the ad id. The web-view branch only calls b on its renderer and drops it.
    if (nativeAdRenderer != null) {
      nativeAdRenderer.b();
      ViewGroup adContainer = displayContainer.getAdContainer();
      adContainer.removeView(nativeAdRenderer.a());
      nativeAdRenderer = null;
      eventDispatcher.a(adId);
    } else if (webViewAdRenderer != null) {
      webViewAdRenderer.b();
      webViewAdRenderer = null;
    }
    linearAd = null;
  }

  private void renderAd(Ad ad) {
    if (uiSettings.b() == w.a.nativeUi) {
      d nativeAdModel = d.a(ad);
      nativeAdRenderer = new e(context, nativeAdModel, eventDispatcher, adId);
      // The renderer is registered with the dispatcher and given the listener before its view is
      // added to the container, and the ad is handed to it last.
      eventDispatcher.a(nativeAdRenderer, adId);
      nativeAdRenderer.a(uiListener);

      ViewGroup adContainer = displayContainer.getAdContainer();
      adContainer.addView(nativeAdRenderer.a());

      nativeAdRenderer.a(ad);
    } else {
      webViewAdRenderer =
          new f(eventDispatcher, displayContainer.getAdContainer());
      webViewAdRenderer.a();
    }
  }

  @Override
  public void a(VideoProgressUpdate videoProgressUpdate) {
    // With the web-view style, or with nothing rendered, the update is dropped.
    if (nativeAdRenderer != null) {
      nativeAdRenderer.a(videoProgressUpdate);
    }
  }

  // Forwards interactions with the native ad UI as videoDisplay events.
  private class AdUiListener implements e.a {
    @Override
    public void a() {
      w adEvent =
          new w(w.b.videoDisplay, w.c.skip, adId);
      eventDispatcher.b(adEvent);
    }

    @Override
    public void b() {
      w adEvent =
          new w(w.b.videoDisplay, w.c.skipShown, adId);
      eventDispatcher.b(adEvent);
    }

    @Override
    public void c() {
      w adEvent =
          new w(w.b.videoDisplay, w.c.click, adId);
      eventDispatcher.b(adEvent);
    }
  }
}
