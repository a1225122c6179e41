package net.tornetro.sdk.prefetching;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import net.tornetro.sdk.config.PolicyManager;
import net.tornetro.sdk.config.PolicyUpdateListener;
import net.tornetro.sdk.config.SdkInfo;
import net.tornetro.sdk.utils.ByteCountListener;
import net.tornetro.sdk.utils.DeviceInfo;
import net.tornetro.sdk.utils.Logger;
import net.tornetro.sdk.utils.PowerSaveChecker;
import net.tornetro.sdk.utils.SystemClock;
import net.tornetro.sdk.utils.TornetroPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The figures of a prefetch run: the bytes downloaded (fetchContext counts what the downloads read), when it ran,
 * and the checks that stop it, as exit code bits: the device (battery below the threshold and not charging, 0x10;
 * power save, 0x20), the network (wifi required and not connected, 0x40) and progress (the download rate below the
 * minimum too many times while downloads are active, 0x80). The policy's "prefetch" object sets the thresholds:
 * min_battery, wifi_only, min_rate_kbps, max_below_rate.
 */
public class DownloadStats {
    SystemClock clock;
    DeviceInfo deviceInfo;
    TornetroPreferences prefs;
    SdkInfo sdkInfo;
    PowerSaveChecker powerSaveChecker;

    private final AtomicLong downloadedBytes = new AtomicLong();
    private volatile boolean active = false;
    private long startTime = 0;
    private long endTime = 0;
    private RateMonitor rateMonitor = null;

    private int minBattery = 20;
    private boolean wifiOnly = false;
    private int minRateKbps = 8;
    private int maxBelowRate = 30;

    public final ByteCountListener fetchContext = new ByteCountListener() {
        @Override
        public void onBytesRead(int bytesRead) {
            downloadedBytes.addAndGet(bytesRead);
        }

        @Override
        public void onStreamClosed(int finalReadCount) {
        }
    };

    public final PolicyUpdateListener configListener = new PolicyUpdateListener() {
        @Override
        public PolicyManager.ValueType getValueType() {
            return PolicyManager.ValueType.JSONObject;
        }

        @Override
        public String getConfigKey() {
            return "prefetch";
        }

        @Override
        public String getTag() {
            return "DEPENDENCY_TAG_PREFETCH:DOWNLOAD_STATS";
        }

        @Override
        public Set<String> getDependencies() {
            return Collections.emptySet();
        }

        @Override
        public void onPolicyUpdated(JSONObject config, boolean initialLoad) {
            JSONObject values = config == null ? new JSONObject() : config;
            minBattery = values.optInt("min_battery", 20);
            wifiOnly = values.optBoolean("wifi_only", false);
            minRateKbps = values.optInt("min_rate_kbps", 8);
            maxBelowRate = values.optInt("max_below_rate", 30);
        }

        @Override
        public void onPolicyUpdated(JSONArray config, boolean initialLoad) {
        }
    };

    public DownloadStats() {
    }

    public synchronized void reset() {
        downloadedBytes.set(0);
        startTime = clock.currentTimeMillis();
        endTime = 0;
        rateMonitor = new RateMonitor(minRateKbps, maxBelowRate);
        rateMonitor.setStartTime(startTime);
    }

    public synchronized void setActive(boolean active) {
        if (active && !this.active && rateMonitor != null) {
            // the rate counts from when downloads run again
            rateMonitor.setStartTime(clock.currentTimeMillis());
            rateMonitor.setStartSize(downloadedBytes.get());
        }
        this.active = active;
    }

    public void addDownloadedBytes(long bytes) {
        downloadedBytes.addAndGet(bytes);
    }

    public long getDownloadSize() {
        return downloadedBytes.get();
    }

    public synchronized void markEnd(long now) {
        endTime = now;
    }

    public synchronized long getLatency(long now) {
        return (endTime > 0 ? endTime : now) - startTime;
    }

    public void reportCounts() {
        Logger.i(Logger.LOG_PREFETCH, "Prefetcher: downloaded", getDownloadSize(), "bytes in", getLatency(clock.currentTimeMillis()), "ms");
    }

    public int checkFailures() {
        int exitCode = 0;
        if (!deviceInfo.getBatteryStatus().isSufficientlyCharged(minBattery)) {
            exitCode |= 0x10;
        }
        if (powerSaveChecker.isPowerSaveMode()) {
            exitCode |= 0x20;
        }
        return exitCode;
    }

    public int checkNetworkConditions(Boolean wifiConnected) {
        return wifiOnly && !Boolean.TRUE.equals(wifiConnected) ? 0x40 : 0;
    }

    public synchronized int getProgressExitCode() {
        if (active && rateMonitor != null && !rateMonitor.checkRate(downloadedBytes.get(), clock.currentTimeMillis())) {
            return 0x80;
        }
        return 0;
    }

    public int getConditionsExitCode() {
        return checkFailures();
    }
}
