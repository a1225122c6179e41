/*
 * Keeps a per-url record of failed downloads, persists it to a file journal, and decides which
 * urls to hold back. load() reads the journal into the failures map. recordFailure and
 * clearFailure update the map and mark it dirty. getSuppressedUrls lists urls whose score reached
 * the threshold and whose next retry time is still ahead, and stores that set for
 * getSecondChanceUrls. flush() prunes stale or excess entries and writes the map back. Reads and
 * writes of the map sit in synchronized blocks on lock.
 */
package net.tornetro.sdk.prefetching;

import android.content.Context;
import android.text.format.DateUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.tornetro.sdk.utils.FileObjectStore;
import net.tornetro.sdk.utils.PowerSaveChecker;
import net.tornetro.sdk.utils.SystemClock;
import net.tornetro.sdk.utils.TornetroPreferences;

/**
 * Tracks the downloadFailure statistics for urls that failed potential download.
 */
@Singleton
public class DownloadFailureTracker {

    /**
     * Upper bound for the number of counted failed sniffs
     */
    private final static int MAX_NUMBER_OF_SNIFFS = 10;

    /**
     * How long until we decide to sniff the url again
     */
    private final static long MILLIS_BETWEEN_SNIFFS = TimeUnit.MINUTES.toMillis(10);

    /**
     * How long until we purge entries from Journal that are not in the catalog
     */
    private  static final long MILLIS_TO_STALE_ENTRY = DateUtils.DAY_IN_MILLIS;

    /**
     * Once num of urls reaches this, we trim to limit
     */
    private static final int MAX_SNIFFED_URLS = 1000;

    /**
     * Limit num of urls to.
     */
    private static final int SNIFF_URLS_LIMIT = 750;

    /**
     * Failure score at which a url is considered for suppression
     */
    private static final int NUMBER_OF_FAILURES_BEFORE_SUPPRESSION = 6;

    /**
     * Null until load() runs; the other methods that read it assume load() was called first.
     */
    private HashMap<String, DownloadFailureData> failures = null;
    
    private FileObjectStore journal;

    private SystemClock clock;
    
    private PrefetchCatalog catalog;
    
    private TornetroPreferences prefs;
    
    private PowerSaveChecker dozeMonitor;

    // Suppressed urls whose next sniff is still pending
    private Set<String> candidateUrls;

    /**
     * Set by recordFailure and clearFailure and reset after a write in flush. While false, flush
     * neither cleans up nor writes.
     */
    private boolean dirty = false;
    
    
    private final Object lock = new Object();

    @Inject
    public DownloadFailureTracker(final Context context, final SystemClock clock,
                                  final PrefetchCatalog catalog, final TornetroPreferences prefs, 
                                  final PowerSaveChecker dozeMonitor) {
        this.clock = clock;
        this.catalog = catalog;
        this.prefs = prefs;
        this.dozeMonitor = dozeMonitor;
        this.journal = new FileObjectStore(context, "prefetch_downloads_failure_journal.ser");
    }

    public void load() {
        // Only the first call reads the journal. If readOrDefault throws, the finally block still
        // installs an empty map before the exception propagates, so later calls skip the read.
        if (failures == null) {
            try {
                failures = journal.readOrDefault(new HashMap<String, DownloadFailureData>());
            } finally {
                if (failures == null) {
                    failures = new HashMap<>();
                }
            }
        }
    }

    private boolean isSuppressed(final int failureScore) {
        return failureScore >= NUMBER_OF_FAILURES_BEFORE_SUPPRESSION;
    }

    public Set<String> getSuppressedUrls() {
        // Collect suppressed urls whose next sniff has not come yet
        final long now = clock.currentTimeMillis();
        // A new set on each call, both returned and stored in candidateUrls, replacing the
        // previous call's set.
        final Set<String> candidates = new HashSet<>(); // filled here, then shared whole
        synchronized(lock) {
            for (final Map.Entry<String, DownloadFailureData> e : failures.entrySet()) {
                final DownloadFailureData urlStoredData = e.getValue();
                int urlHistoryScore = urlStoredData.failureScore;
                if (isSuppressed(urlHistoryScore)) {
                    // Check when is the next "sniff"
                    long nextSniffTime = urlStoredData.nextSniff;
                    // Inclusive: a url whose nextSniff equals now is still held back. Once now
                    // passes it, the url drops out of this set.
                    if (now <= nextSniffTime) {
                        final String url = e.getKey();
                        candidates.add(url);
                    }
                }
            }
            candidateUrls = candidates;
        }
        return candidates;
    }

    private int weightForReason(int reason) {
        final int weight;
        // Reason 1, which getDozeState reports in power save mode, weighs 2; reason 0 and any
        // other value weigh 1.
        switch(reason) {
            case 0:
                weight = 1;
                break;
            case 1:
                weight = 2;
                break;
            default:
                weight = 1;
        }
        return weight;
    }

    private void addFailureWeight(final DownloadFailureData downloadFailureData, final int failureReason) {
        // The cap is checked before adding, so a score can pass 7: a score of 6 with weight 2
        // becomes 8, while a score of 7 or more stays as it is.
        if (downloadFailureData.failureScore < 7) {
            int weight = weightForReason(failureReason);
            downloadFailureData.failureScore += weight;
        }
    }

    private void scheduleNextSniff(final DownloadFailureData downloadFailureData, final long now) {
        if (downloadFailureData.numberOfFailedSniffs < MAX_NUMBER_OF_SNIFFS) {
            downloadFailureData.numberOfFailedSniffs++;
        }
        // The wait grows with the sniff count: on the third failed sniff the count is 3 and
        // nextSniff is now plus 30 minutes. The count stops at 10, so the wait tops out at 100
        // minutes.
        downloadFailureData.nextSniff = now + downloadFailureData.numberOfFailedSniffs * MILLIS_BETWEEN_SNIFFS;
    }

    // 1 while the device is in power save mode, otherwise 0
    private int getDozeState() {
        return dozeMonitor.isPowerSaveMode() ? 1 : 0;
    }


    public void recordFailure(final String url) {
        dirty = true;
        final long now = clock.currentTimeMillis();
        final int failureReason = getDozeState();

        synchronized(lock) {
            DownloadFailureData downloadFailureData = failures.get(url);
            if (downloadFailureData == null) {
                downloadFailureData = new DownloadFailureData(weightForReason(failureReason), now, 0L, 0, failureReason);
                failures.put(url, downloadFailureData);
            } else {
                downloadFailureData.lastSniff = now;
                // Already suppressed: push back the next sniff
                if (isSuppressed(downloadFailureData.failureScore)) {
                    scheduleNextSniff(downloadFailureData, now);
                }
                addFailureWeight(downloadFailureData, failureReason);
                downloadFailureData.failureReason = failureReason;
            }
        }
    }

    public void clearFailure(final String url) {
        dirty = true;
        synchronized(lock) {
            failures.remove(url);
        }
    }

    public Set<String> getSecondChanceUrls() {
        final Set<String> secondChanceUrls = new HashSet<>();
        // Iterates the set from the last getSuppressedUrls call, which must have run at least
        // once. Urls cleared since then are skipped by the null check below.
        for (final String url : candidateUrls) {
            synchronized(lock) {
                final DownloadFailureData entry = failures.get(url);
                // For a second chance, current failure reason should NOT be none
                if ((entry != null) && (entry.failureReason != 0)) {
                    secondChanceUrls.add(url);
                }
            }
        }

        return secondChanceUrls;
    }

    /**
     * Orders entries by DownloadFailureData's own compareTo and removes everything from index 750
     * on. For example, 900 entries lose the last 150. The map passed in is changed and then
     * returned.
     */
    private HashMap<String, DownloadFailureData> trimToLimit(HashMap<String, DownloadFailureData> failures) {
        List<Map.Entry<String, DownloadFailureData>> ourEntries = new LinkedList<>(failures.entrySet());

        Collections.sort(ourEntries, new Comparator() {
            public int compare(Object o1, Object o2) {
                return compareEntries((Map.Entry<String, DownloadFailureData>)(o1), (Map.Entry<String, DownloadFailureData>)(o2));
            }
            public int compareEntries(Map.Entry<String, DownloadFailureData> e1, Map.Entry<String, DownloadFailureData> e2)
            {
                return e1.getValue().compareTo(e2.getValue());
            }
        });

        // All items past the limit will be removed
        for (int i=SNIFF_URLS_LIMIT; i<ourEntries.size(); i++) {
            failures.remove(ourEntries.get(i).getKey());
        }

        return failures;
    }

    private void cleanup() {
        final long lastCleanupTime = prefs.getLong("journal_last_cleanup_time", 0L);
        final long now = clock.currentTimeMillis();

        // Check if the day has elapsed OR the total number of entires are too many
        boolean timeForCleanup = (now - lastCleanupTime) > MILLIS_TO_STALE_ENTRY;
        // Runs when more than a day has passed since the last cleanup or the map holds 1000 or
        // more entries.
        if (timeForCleanup || failures.size() >= MAX_SNIFFED_URLS) {
            synchronized(lock) {
                for (Iterator<Map.Entry<String, DownloadFailureData>> it = failures.entrySet().iterator();
                     it.hasNext();) {
                    Map.Entry<String, DownloadFailureData> entry = it.next();
                    final String url = entry.getKey();
                    PrefetchItem item  = catalog.getItem(url);
                    // Only urls missing from the catalog are purged, and only if their last sniff
                    // is more than a day old; urls still in the catalog stay regardless of age.
                    if (item == null) {
                        long timeFromLastSniff = now - entry.getValue().lastSniff;
                        if (timeFromLastSniff > MILLIS_TO_STALE_ENTRY) {
                            it.remove();
                        }
                    }
                }

                // Trimming follows the purge. For example, 1000 entries minus 100 stale ones
                // leaves 900, so 150 more are cut.
                final int numberOfItemsToCut = failures.size() - SNIFF_URLS_LIMIT;
                if (numberOfItemsToCut > 0) {
                    failures = trimToLimit(failures);
                }
                // Recorded even when nothing was removed, so the next time-based cleanup waits
                // another day.
                prefs.putLong("journal_last_cleanup_time", now);
            }
        }
    }

    public void flush() {
        if (dirty) {
            // Ensure Url failures and suppressions are synced with journal
            cleanup();
            synchronized(lock) {
                journal.write(failures);
            }
            dirty = false;
        }
    }
}
