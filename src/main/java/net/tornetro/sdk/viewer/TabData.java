/*
 * Pairs one tab's WebView with a mutable text field for its load timing.
 */
package net.tornetro.sdk.viewer;

import android.webkit.WebView;

public class TabData {
    public final WebView webView;
    public String loadTiming;

    public TabData(WebView webView) {
        this.webView = webView;
        this.loadTiming = "";
    }
}
