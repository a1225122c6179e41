/*
 * Starts the SDK and exposes the calls an app uses to report usage and send reports. init runs
 * startComponents on the caller's thread, then runs initServices on a new thread and marks
 * initTracker done when that finishes. The fetch methods, fetchFeed and transmitReports call
 * ensureInitialized before handing work to UsageReporter or ReportsTransmitter, so they rely on
 * init having been started. The injected fields are set by SdkCoreMembersInjector after the
 * constructor returns, so nothing may use them from the constructor.
 */
package net.tornetro.sdk.api;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.tornetro.sdk.config.ClientServerTimeTracker;
import net.tornetro.sdk.config.DisableableGate;
import net.tornetro.sdk.config.PolicyManager;
import net.tornetro.sdk.config.ServiceMapManager;
import net.tornetro.sdk.config.SdkInfo;
import net.tornetro.sdk.config.SpotConstantsLoader;
import net.tornetro.sdk.config.UsageReporter;
import net.tornetro.sdk.config.ValueStore;
import net.tornetro.sdk.config.template.DefaultTemplate;
import net.tornetro.sdk.database.DatabaseInitializer;
import net.tornetro.sdk.network.NetworkScoreParams;
import net.tornetro.sdk.network.ReportsTransmitter;
import net.tornetro.sdk.network.TransmitScheduler;
import net.tornetro.sdk.utils.DeviceInfo;
import net.tornetro.sdk.utils.LogConfigurator;
import net.tornetro.sdk.utils.Logger;
import net.tornetro.sdk.utils.threads.InitLatch;
import net.tornetro.sdk.utils.threads.ThreadManager;

@Singleton
public class SdkCore {
    @Inject
    SpotConstantsLoader spotConstantsLoader;
    @Inject
    ServiceMapManager serviceMap;
    @Inject
    DatabaseInitializer databaseManager;
    @Inject
    ValueStore publisherInfo;
    @Inject
    UsageReporter usages;
    @Inject
    ThreadManager threads;
    @Inject
    SdkInfo sdkInfo;
    @Inject
    NetworkScoreParams networkScoreParams;
    @Inject
    PolicyManager policy;
    @Inject
    DeviceInfo deviceInfo;
    @Inject
    DefaultTemplate systemParams;
    @Inject
    ReportsTransmitter reportsTransmitter;
    @Inject
    TransmitScheduler transmitScheduler;
    @Inject
    LogConfigurator logConfigurator;
    @Inject
    ClientServerTimeTracker clientServerTimeOffsetTracker;

    /**
     * Shared by every SdkCore; it stays null until setReporterComponent receives a non-null value,
     * and lock guards only the write.
     */
    private static SdkReporterComponent reporterComponent = null;
    private static final Object lock = new Object();

    /**
     * Waited on by ensureInitialized and marked done by the runnable that init starts.
     */
    private final InitLatch initTracker = new InitLatch("MainInit", 3);

    @Inject
    public SdkCore() {
    }

    public final void ensureInitialized() {
        initTracker.waitForInit();
    }

    /**
     * The first non-null component wins and later calls are ignored, while a null argument leaves
     * the field unset so a later call can still fill it.
     */
    protected static void setReporterComponent(SdkReporterComponent reporterComponent) {
        synchronized (lock) {
            if (SdkCore.reporterComponent == null) {
                SdkCore.reporterComponent = reporterComponent;
            }
        }
    }

    public static SdkReporterComponent getReporterComponent() {
        return reporterComponent;
    }

    /**
     * Subclasses may override this; startComponents passes the value to initPool as the pool size.
     */
    public int getPoolSize() {
        return 1;
    }

    /**
     * Runs these steps in order on the caller's thread: create the thread pool, set up the device
     * id, populate the template, load constants, then set up the database tables.
     */
    public void startComponents() {
        threads.initPool(getPoolSize(), Logger.getInstance(), 1, "pool");
        deviceInfo.initDeviceId();
        systemParams.populate();
        spotConstantsLoader.load();
        databaseManager.initialize();
    }

    /**
     * Runs on the background thread started by init; if one step throws, the steps after it are
     * skipped and the error is logged by init's runnable.
     */
    protected void initServices() {
        transmitScheduler.register();

        reportsTransmitter.register();

        networkScoreParams.register();

        logConfigurator.registerLogConfig();

        policy.clearPolicy();

        serviceMap.startRefresh();

        clientServerTimeOffsetTracker.loadStoredOffsets();
    }

    public final void init() {
        startComponents();
        // The remaining services start on a background thread; the latch is released when they are done.
        threads.runInNewThread( new Runnable() {
            @Override
            public void run() {
                // Catching Throwable keeps a failing service from ending the thread before the
                // finally block runs.
                try {
                    Logger.d("Tornetro init. SDK Version:" ,
                            sdkInfo.version);
                    initServices();
                } catch (Throwable t) {
                    Logger.reportTopLevelUncaughtException(t, "init");
                } finally {
                    // Being in finally, this runs after a failure too, so callers blocked in
                    // ensureInitialized are released whether or not initServices completed.
                    initTracker.markInitDone();
                }
            }
        });
    }

    public void fetch(String url) {
        ensureInitialized();
        // A plain fetch has no list position, so null is passed, and the cache is reported as not
        // valid.
        usages.reportClick(url, null, false);
    }

    public void fetch(String url, boolean cacheValid) {
        ensureInitialized();
        usages.reportClick(url, null, cacheValid);
    }

    /**
     * Same as the three-argument form with isCacheValid set to false.
     */
    public void fetchAtPosition(String url, int position) {
        this.fetchAtPosition(url, position, false);
    }

    public void fetchAtPosition(String url, int position, boolean isCacheValid) {
        ensureInitialized();
        usages.reportClick(url, position, isCacheValid);
    }

    public void fetchLatest() {
        fetchFeed(false);
    }

    /**
     * Reports a feed usage.
     *
     * @param isCacheValid whether a valid cache was available
     */
    public void fetchFeed(boolean isCacheValid) {
        ensureInitialized();
        // Feed usage is reported through the same path as clicks, with the fixed string "F" in
        // place of a URL and no position.
        usages.reportClick("F", null, isCacheValid);
    }

    /**
     * Returns at once, without waiting for init, when DisableableGate reports the SDK disabled;
     * any Throwable, including one from the wait, is logged here instead of reaching the caller.
     */
    public void transmitReports() {
        try {
            if (!DisableableGate.isEnabled()) {
                return;
            }

            ensureInitialized();

            reportsTransmitter.checkSchedule();
        } catch (Throwable t) {
            Logger.reportTopLevelUncaughtException(t, "transmit");
        }
    }

    /**
     * Does not wait for init; it only stores the given name in the injected ValueStore.
     */
    public void setOverridePackageName(String overridePackageName) {
        publisherInfo.setValue(overridePackageName);
    }
}
