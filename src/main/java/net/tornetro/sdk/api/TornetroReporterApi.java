/*
 * Static entry points that the host app calls to start and feed the SDK. init first closes
 * DisableableGate on platform levels below 14, then, if the gate is still open, builds a
 * SdkReporterComponent, stores its SdkCore and calls init on it. Each public method checks the
 * gate, forwards to the stored SdkCore and catches every Throwable so that no failure reaches the
 * host. Failures are reported through Logger, except in initDisabled.
 */
package net.tornetro.sdk.api;

import android.content.Context;
import android.os.Build;

import net.tornetro.sdk.config.DisableableGate;
import net.tornetro.sdk.utils.Logger;
import net.tornetro.sdk.utils.SystemServicesModule;

public class TornetroReporterApi {
    /**
     * Null until setReporterMain runs; a report call made while the gate is open but before init
     * would throw on it, and the catch block reports that.
     */
    private static SdkCore reporterMain;

    // Internal use
    protected static void setReporterMain(SdkCore reporterMain, SdkReporterComponent component) {
        TornetroReporterApi.reporterMain = reporterMain;
        // The component is also stored statically on SdkCore.
        SdkCore.setReporterComponent(component);
        if (DisableableGate.isEnabled()) {
            Logger.d("TornetroReporterApi setReporterMain, Android version test passed, operational flag is true");
        }

    }

    private static void setReporterMainFromDagger(Context context) {
        // The Context is wrapped in SystemServicesModule, the only module instance supplied to the
        // builder here.
        SdkReporterComponent component = SdkComponentBuilder.builder().initialize(new SystemServicesModule(context)).build();
        setReporterMain(component.getSdkCore(), component);
    }

    /**
     * Must be greater or equal to 14 : ICE_CREAM_SANDWICH
     */
    private static boolean isSDK14() {
        // For example SDK_INT 13 returns false and makes initBase disable the SDK; 14 and above
        // pass.
        return Build.VERSION.SDK_INT >= 14;
    }


    protected static void initBase() {
        boolean operational = isSDK14();
        if (!operational) {
            DisableableGate.disable("initBase, operational is false");
        }
    }

    public static void init(Context context) {
        try {
            initBase();
            // The gate is checked again because initBase or an earlier disable may have closed it;
            // a closed gate skips component creation entirely.
            if (DisableableGate.isEnabled()) {
                setReporterMainFromDagger(context);
                reporterMain.init();
            }
        } catch (Throwable t) {
            Logger.reportTopLevelUncaughtException(t, "TornetroReporterApi.init");
        }
    }

    public static void initDisabled(Context context) {
        try {
            // Disables the SDK
            DisableableGate.disable("initDisabled");
        } catch (Throwable t) {
            // Do not log the exception for this method
            return;
        }
    }

    public static boolean isActive() {
        try {
            return DisableableGate.isEnabled();
        } catch (Throwable t) {
            Logger.reportTopLevelUncaughtException(t, "isActive");
            return false;
        }
    }

    /**
     * Public interface.
     * Reports URL that has been hit by the client.
     */
    public static void report(String url) {
        try {
            if (DisableableGate.isEnabled()) {
                reporterMain.fetch(url);
            }
        } catch (Throwable t) {
            Logger.reportTopLevelUncaughtException(t, "report(" + url + ")");
        }
    }

    /**
     * Public interface.
     * Reports article click.
     */
    public static void reportArticleClick(final String url, final int position) {
        try {
            if (DisableableGate.isEnabled()) {
                Logger.d("HostInteraction: reportArticleClick", position, url);
                reporterMain.fetchAtPosition(url, position);
            }
        } catch (Throwable t) {
            Logger.reportTopLevelUncaughtException(t, "reportArticleClick(" + url + ", " + position + ")");
        }
    }

    /**
     * Public interface.
     * Reports feed view, latest content catalog.
     */
    public static void reportFeedView() {
        try {
            if (DisableableGate.isEnabled()) {
                Logger.d("HostInteraction: reportFeedView");
                reporterMain.fetchLatest();
            }
        } catch (Throwable t) {
            Logger.reportTopLevelUncaughtException(t, "reportFeedView");
        }
    }

    public static void transmit() {
        try {
            if (DisableableGate.isEnabled()) {
                reporterMain.transmitReports();
            }
        } catch (Throwable t) {
            Logger.reportTopLevelUncaughtException(t, "transmit");
        }
    }
}
