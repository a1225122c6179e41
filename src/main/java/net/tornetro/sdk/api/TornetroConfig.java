/*
 * Mutable, chainable holder for optional settings: a package name, an image-watermark flag and a
 * WebView settings modifier. Each setter returns this, and any value left unset stays null or
 * false.
 */
package net.tornetro.sdk.api;

import net.tornetro.sdk.viewer.ViewerTabKeeper;

public class TornetroConfig {
    private String packageName = null;
    private boolean imageWatermarkEnabled = false;
    private ViewerTabKeeper.IWebSettingsSetter settingsModifier = null;

    public TornetroConfig setPackageName(String packageName) {
        this.packageName = packageName;
        return this;
    }

    public TornetroConfig setSettingsModifier(ViewerTabKeeper.IWebSettingsSetter modifier) {
        this.settingsModifier = modifier;
        return this;
    }

    public TornetroConfig enableImageWatermark(boolean enabled) {
        this.imageWatermarkEnabled = enabled;
        return this;
    }

    public boolean imageWatermarkEnabled() {
        return imageWatermarkEnabled;
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * Returns the same object stored by setSettingsModifier, or null if none was set.
     */
    public ViewerTabKeeper.IWebSettingsSetter getWebViewSettingsModifier() {
        return settingsModifier;
    }
}
