/*
 * Keeps a list of ad error listeners and hands each error event to every listener registered at
 * the moment of the call.
 */
package com.google.ads.interactivemedia.v3.impl;

import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent.AdErrorListener;

import java.util.ArrayList;
import java.util.List;

public class ErrorListenerSupport {
  /**
   * Duplicates are kept, so a listener added twice is called twice, and one remove drops only its
   * first occurrence.
   */
  private final List<AdErrorListener> errorListeners = new ArrayList<AdErrorListener>(1);

  public void addErrorListener(AdErrorListener errorListener) {
    errorListeners.add(errorListener);
  }

  public void removeErrorListener(AdErrorListener errorListener) {
    errorListeners.remove(errorListener);
  }

  public void notifyAdError(AdErrorEvent errorEvent) {
    // Iterating over a copy lets a listener add or remove listeners during notification without a
    // ConcurrentModificationException. Such changes take effect from the next event.
    for (AdErrorListener listener : new ArrayList<AdErrorListener>(errorListeners)) {
      listener.onAdError(errorEvent);
    }
  }

  @Override
  public String toString() {
    return "ErrorListenerSupport [errorListeners=" + errorListeners + "]";
  }
}
