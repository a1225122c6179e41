/*
 * Turns one finished fetch into a FETCH_STAT report and hands it to the report submitter.
 * recordFetch reads the current cell and wifi stats from the network monitor as strings. It
 * bundles them with the caller's time, size, latency, exit code and crawl time into a
 * FetchStatRecord and submits it. The record's toJson adds these values to what its TimedAction
 * base produces. Fields are filled by member injection after construction, so recordFetch depends
 * on injection having run.
 */
package net.tornetro.sdk.prefetching;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.tornetro.sdk.network.NetworkMonitor;
import net.tornetro.sdk.reports.ReportSubmitter;
import net.tornetro.sdk.reports.TimedAction;
import net.tornetro.sdk.utils.SystemClock;

import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class FetchStatsReporter {

    /**
     * Reporter that submits the fetch records
     */
    @Inject
    ReportSubmitter reporter;

    /**
     * Provides the wifi and cell stats
     */
    @Inject
    NetworkMonitor networkStats;

    @Inject
    SystemClock clock;

    /**
     * An immutable snapshot of one fetch, serialized by toJson.
     */
    static class FetchStatRecord extends TimedAction {
        public final long downloadSize;
        public final long downloadLatency;
        public final String wifiStats;
        public final String cellStats;
        private final int exitCode;
        private final Long crawlTime;

        FetchStatRecord(final long timeInMillis, final long downloadSize, final long downloadLatencyInMillis, final String wifiStats, final String cellStats, final int exitCode, final Long crawlTime) {
            super(timeInMillis);
            this.downloadSize = downloadSize;
            this.downloadLatency = downloadLatencyInMillis;
            this.wifiStats = wifiStats;
            this.cellStats = cellStats;
            this.exitCode = exitCode;
            this.crawlTime = crawlTime;
        }

        @Override
        public String getType() {
            return "FETCH_STAT";
        }

        @Override
        public JSONObject toJson() throws JSONException {
            final JSONObject result = super.toJson();
            result.put("downloadSize", downloadSize);
            result.put("latency", downloadLatency);
            result.put("wifi", wifiStats);
            result.put("cell", cellStats);
            result.put("exitCode", exitCode);
            // crawlTime is a boxed Long and may be null. org.json's put with a null value removes
            // the key, so the JSON then has no crawlTime field.
            result.put("crawlTime", crawlTime);

            return result;
        }
    }

    @Inject
    public FetchStatsReporter() {
    }

    public void recordFetch(final long timeInMillis, final long downloadSize, final long downloadLatencyInMillis, final int exitCode, final Long crawlTime) {
        // The network stats are captured when recordFetch is called, not at the timeInMillis the
        // caller passes.
        final String cellStats = networkStats.getCellStats().toString();
        final String wifiStats = networkStats.getWifiStats().toString();
        final FetchStatRecord usage = new FetchStatRecord(timeInMillis, downloadSize, downloadLatencyInMillis, wifiStats, cellStats, exitCode, crawlTime);
        reporter.submitReport(usage);
    }
}
