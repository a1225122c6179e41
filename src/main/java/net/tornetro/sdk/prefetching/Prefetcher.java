/*
 * Runs background prefetch iterations. startPrefetch checks conditions and refreshes the policy,
 * then merges the catalog with urls left unfinished last time and passes each item to processItem,
 * which either settles it at once or queues a DownloadTask. enqueueTask and drainQueue cap
 * concurrent tasks through hasFreeSlot and use advanceThrottle to interleave anchor downloads; if
 * an anchor fails, awaitAnchors deletes what was downloaded since the last good anchor. Each
 * phase's CountDownLatch drops once per item settled, which lets waitForDownloads and
 * abortPrefetch tell when work is done. The iteration version and the aborted flag let older or
 * aborted runs stop early.
 */
package net.tornetro.sdk.prefetching;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.TrafficStats;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.support.v4.util.ArrayMap;
import android.support.v4.util.SimpleArrayMap;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import net.tornetro.sdk.api.ReporterMain;
import net.tornetro.sdk.cache.CacheManager;
import net.tornetro.sdk.cache.disk.DiskCache.CacheWriteException;
import net.tornetro.sdk.cache.CachedContent;
import net.tornetro.sdk.config.ClientServerTimeTracker;
import net.tornetro.sdk.config.DeviceReportCollector;
import net.tornetro.sdk.config.DisableableGate;
import net.tornetro.sdk.config.PolicyFetcher;
import net.tornetro.sdk.config.PolicyManager;
import net.tornetro.sdk.config.PolicyUpdateListener;
import net.tornetro.sdk.config.PolicyVersionMonitor;
import net.tornetro.sdk.config.ServiceMapManager;
import net.tornetro.sdk.config.patch.PatchPayload;
import net.tornetro.sdk.config.patch.PatchPayloadFactory;
import net.tornetro.sdk.config.patch.vcdiff.error.VcdiffException;
import net.tornetro.sdk.config.template.MapTemplate;
import net.tornetro.sdk.fetch.CacheMode;
import net.tornetro.sdk.fetch.DownloadedData;
import net.tornetro.sdk.fetch.Fetcher;
import net.tornetro.sdk.fetch.ResourceFetcher;
import net.tornetro.sdk.gcm.PrefetchIntentService;
import net.tornetro.sdk.network.NetworkMonitor;
import net.tornetro.sdk.utils.CachedStreamResponse;
import net.tornetro.sdk.utils.ByteCountListener;
import net.tornetro.sdk.utils.CountingInputStream;
import net.tornetro.sdk.utils.DeviceInfo;
import net.tornetro.sdk.utils.FileObjectStore;
import net.tornetro.sdk.utils.HttpHeaders;
import net.tornetro.sdk.utils.HttpResponse;
import net.tornetro.sdk.utils.HttpUtil;
import net.tornetro.sdk.utils.Logger;
import net.tornetro.sdk.utils.MemoryHandler;
import net.tornetro.sdk.utils.PermissionsTester;
import net.tornetro.sdk.utils.PowerSaveChecker;
import net.tornetro.sdk.utils.RangeSection;
import net.tornetro.sdk.utils.ResponseData;
import net.tornetro.sdk.utils.SystemClock;
import net.tornetro.sdk.utils.TornetroPreferences;
import net.tornetro.sdk.utils.callbacks.CallbackRegistry;
import net.tornetro.sdk.utils.hls.HlsDownloader;
import net.tornetro.sdk.utils.threads.ThreadManager;
import net.tornetro.utils.AsyncResult;
import net.tornetro.utils.RetryHelper;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shared instance holds the per-iteration state, such as the queue, the counters and the url
 * sets. startPrefetch resets that state before each full run, and the download threads and anchor
 * callbacks read and update it while the run is going.
 */
@Singleton
public class Prefetcher {

  /**
   * Filled lazily by getInstance from the injection component, and then returned on every later
   * call.
   */
  private static Prefetcher instance;

  @Inject ResourceFetcher resourceFetcher;
  @Inject PrefetchCatalog catalog;
  @Inject PolicyFetcher policyFetcher;
  @Inject TornetroPreferences preferences;
  @Inject Provider<HlsDownloader> hlsDownloaderProvider;
  @Inject ThreadManager threadManager;
  @Inject FetchStatsReporter fetchStatsReporter;
  @Inject DeviceReportCollector deviceReportCollector;
  @Inject NetworkMonitor networkMonitor;
  @Inject DownloadStats downloadStats;
  @Inject PolicyManager policyManager;
  @Inject CacheManager cacheManager;
  @Inject PowerManager powerManager;
  @Inject DeviceInfo deviceInfo;
  @Inject PermissionsTester permissionsTester;
  @Inject SystemClock clock;
  @Inject ServiceMapManager serviceMapManager;
  @Inject HttpUtil httpUtil;
  @Inject PolicyVersionMonitor versionMonitor;
  @Inject PrefetcherRetries retries;
  @Inject Context context;
  @Inject Fetcher fetcher;
  @Inject PatchPayloadFactory patchPayloadFactory;
  @Inject DownloadFailureTracker failureTracker;
  @Inject PowerSaveChecker powerSaveChecker;
  @Inject ClientServerTimeTracker timeTracker;

  private static final Object INSTANCE_LOCK = new Object();
  /**
   * The check and the assignment run under INSTANCE_LOCK, so two threads calling this at the same
   * time both get the same component-provided instance.
   */
  public static Prefetcher getInstance(){
    synchronized (INSTANCE_LOCK) {
      if (instance == null) {
        instance = ReporterMain.getComponent().getPrefetcher();
      }
    }
    return instance;
  }

  /**
   * Stays null unless initialize finds the wake lock permission granted; acquireWakeLock and
   * releaseWakeLock do nothing while it is null.
   */
  private PowerManager.WakeLock wakeLock = null;

  /* Set when the current prefetch iteration is aborted */
  private boolean aborted;
  /* Set when an anchor download failed; urls downloaded in this iteration are then removed from the cache */
  private boolean anchorFailed;

  /**
   * Holds the urls fetched since the last successful anchor. A successful anchor clears the set,
   * and awaitAnchors deletes these cache entries when an anchor fails. Code that reads or changes
   * the set locks on the set itself, because download threads write to it.
   */
  private final Set<String> downloadedUrls = new HashSet<>();
  /**
   * Maps each anchor url to its expected hash. parseAnchors replaces the whole map on each policy
   * update. The map is read when anchors are scheduled and counted.
   */
  private SimpleArrayMap<String, Integer> anchors = new SimpleArrayMap<>();
  /**
   * Holds the urls of items that were queued in this run but not yet finished. processItem adds
   * each url on entry and removes it when the item is done. saveRemainingDownloads persists what
   * is left, so the next run puts those items first.
   */
  private final Set<String> remainingDownloads = new HashSet<>();
  /**
   * Returned by anchorConfigListener.getDependencies. The constructor fills it with one key.
   */
  private final Set<String> policyDependencies;
  /**
   * Set for the duration of startPrefetch. isDue and checkCatalogRefresh poll it so that they do
   * not start a new run on top of one that is already running.
   */
  private boolean prefetchRunning = false;
  /**
   * pendingTasks, runningTasks, anchorScheduled and throttleCounter are only consistent when read
   * or changed under queueLock. Anchors take a slot through anchorScheduled, not through
   * runningTasks.
   */
  private List<DownloadTask> pendingTasks;
  private int runningTasks;
  private final Object queueLock = new Object();
  private final Object anchorLock = new Object();
  private boolean anchorScheduled;
  private int throttleCounter;
  /**
   * runningAnchors counts the anchors currently in flight. anchorsLatch is created only while
   * something waits for them. Both are read and changed under anchorLock, so a latch sized from
   * the counter matches the decrements in onAnchorFinished.
   */
  private CountDownLatch anchorsLatch;
  private AtomicInteger runningAnchors;
  private FileObjectStore remainingDownloadsStore;
  /**
   * Set by mergeItems when any url was dropped by the failure filter. scheduleRetryIfNeeded treats
   * it as a reason to retry on any network.
   */
  private boolean itemsFiltered;
  /* Indicate wifi connectivity loss during prefetch */
  private boolean wifiLost;
  /**
   * Holds urls marked through markActive. processItem fires onItemQueued for a marked item and
   * then removes the mark, so each mark triggers that notification once.
   */
  private final Set<String> activeUrls = new HashSet<>();


  @Inject
  public Prefetcher(){
    policyDependencies = new HashSet<>();
    policyDependencies.add("logs");
  }




  /**
   * Called from download threads and from the HLS monitor, so the set is locked while the url is
   * added.
   */
  private void recordDownloadedUrl(final String url) {
    // This might be called from multiple threads
    synchronized (downloadedUrls) {
      downloadedUrls.add(url);
    }
  }


  private final CallbackRegistry<PrefetchCallback> callbacks = new CallbackRegistry<>();

  // Open network responses, closed when the prefetch is aborted
  private final Map<String, CachedStreamResponse> openResponses = Collections.synchronizedMap(new HashMap<String, CachedStreamResponse>());

  /**
   * Returns true only when every part flag of every item reports up to date. An empty collection
   * returns true. startPrefetch uses this to treat a run as successful even when not every item
   * was counted.
   */
  private boolean allItemsUpToDate(Collection<CatalogItem> itemsToPrefetch) {
    for (CatalogItem item : itemsToPrefetch) {
      boolean[] itemPartsUpToDate = cacheManager.checkUpToDate(item);
      for (boolean itemPartUpToDate : itemPartsUpToDate) {
        if (!itemPartUpToDate) {
          return false;
        }
      }
    }
    return true;
  }

  private void releaseWakeLock() {
    if (wakeLock != null) {
      wakeLock.release();
    }
  }

  private void acquireWakeLock() {
    if (wakeLock != null) {
      // The timeout lets the lock lapse by itself after 60 seconds. Because the lock is not
      // reference counted, repeated acquires only renew the timeout, and a single release in
      // startPrefetch ends it.
      wakeLock.acquire(60_000); // avoid going into sleep mode during downloads. Automatically released after timeout
    }
  }



  /**
   * Marks a url so that processItem reports it through onItemQueued the next time the item is
   * processed.
   */
  public void markActive(final String url) {
    activeUrls.add(url);
  }

  private boolean isActive(final CatalogItem item) {
    return activeUrls.contains(item.url);
  }

  private void clearActive(final CatalogItem item) {
    activeUrls.remove(item.url);
  }



  public String getDownloadUrl(final String url,
                               final int publisherId,
                               final String downloadKey,
                               final Long existingVersion) throws ServiceMapManager.ServiceLookupException, UnsupportedEncodingException {
    Map<String, String> serviceMapParams = new ArrayMap<>();

    String encodedUrl = downloadKey != null ? downloadKey : URLEncoder.encode(url.replaceAll("http://", ""), "UTF-8");
    serviceMapParams.put("FILE_ID", encodedUrl);
    serviceMapParams.put("PUBLISHER_ID", String.valueOf(publisherId));
    serviceMapParams.put("FILE_VERSION", existingVersion == null ? "" : String.valueOf(existingVersion));

    ServiceMapManager.ServiceEndpoint contentUrl = serviceMapManager.getService("CONTENT", new MapTemplate(serviceMapParams));
    Logger.d("Prefetcher: getDownloadUrl:", url, "->", contentUrl.url);
    return contentUrl.url.toString();
  }


  /**
   * CDN streaming items go through the service map with no existing version. All other items are
   * fetched from their own url.
   */
  private String buildItemDownloadUrl(CatalogItem item) throws ServiceMapManager.ServiceLookupException, UnsupportedEncodingException {
    if (item.isCdnStreaming()) {
      return getDownloadUrl(item.url, item.publisherId, item.downloadKey, null);
    } else {
      return item.url;
    }
  }

  /**
   * @return whether the passed exitCode reflects successful operation
   */
  private boolean isSuccessExitCode(final int exitCode) {
    return exitCode == 0;
  }


  /**
   * Wraps content that is already in memory in a fresh stream, so the cache can consume bytes that
   * were also saved for a callback.
   */
  private CachedStreamResponse buildCachedResponse(final byte[] content, final HttpResponse httpResponse) {
    InputStream responseStream = new ByteArrayInputStream(content);

    CachedStreamResponse responseToCache = new CachedStreamResponse(responseStream, httpResponse, false);

    return responseToCache;
  }


  @NonNull
  private HttpUtil.DownloadListener createDownloadListener(final String itemUrl) {
    return new HttpUtil.DownloadListener() {

      @Override
      public void onStreamOpened(final HttpURLConnection conn, final InputStream networkInputStream) {
        if (openResponses != null) {
          // Closing the stream disconnects, so an abort can cut the download
          CountingInputStream loggingInputStream = new CountingInputStream(networkInputStream);
          loggingInputStream.addListener(new ByteCountListener() {
            @Override
            public void onBytesRead(final int count) {
            }

            @Override
            public void onStreamClosed(final int count) {
              if (conn != null) {
                conn.disconnect();
              }
            }
          });
          openResponses.put(itemUrl, new CachedStreamResponse(loggingInputStream, null, false));
        }
      }

      @Override
      public void onStreamFinished() {
        // Finished connection need not be tracked
        if (openResponses != null) {
          openResponses.remove(itemUrl);
        }
      }

    };
  }

  /**
   * Downloads the item from the CDN (or uses the given payload) and builds the response to cache.
   * Returns a 405 response with version -1 if the payload does not apply to the cached version.
   */
  public AsyncResult<CachedStreamResponse> fetchItem(
      final String itemUrl,
      final Integer publisherId,
      final long itemVersion,
      final boolean networkRequired,
      final String itemDownloadKey,
      final PatchPayload givenCdnItem,
      final Map<String, List<String>> givenHttpHeaders,
      final Map<String, DownloadedData> savedDownloadsForCallbacks)
      throws ServiceMapManager.ServiceLookupException, IOException, VcdiffException {

    // The cached copy, if there is one, supplies the base version that the download url announces.
    // It is also the input for patch decoding below.
    CachedContent existingItem = cacheManager.readContent(itemUrl, itemVersion);


    PatchPayload cdnItem;
    HttpResponse httpResponse;
    if (networkRequired) {
      // Sending the cached version lets the endpoint answer with a payload relative to it. With no
      // cached copy, the FILE_VERSION parameter is left empty.
      String downloadUrl = getDownloadUrl(itemUrl, publisherId, itemDownloadKey, existingItem == null ? null : existingItem.version);

      HttpUtil.DownloadListener itemDownloadStatus = createDownloadListener(itemUrl);
      ResponseData webResponse = httpUtil.download(new URL(downloadUrl), itemDownloadStatus);

      // Any status of 300 or above stops here and returns the server's response with version -1.
      // No bytes are counted for it.
      if (webResponse.httpResponse.getResponseCode() >= 300) {
        Logger.i(Logger.LOG_PREFETCH, "Prefetcher CDN: Failed to download", downloadUrl);
        return new AsyncResult<>(new CachedStreamResponse(null, webResponse.httpResponse, false), -1);
      }

      downloadStats.addDownloadedBytes(webResponse.content.length);
      Logger.i(Logger.LOG_DATA_USAGE,"Prefetcher CDN:", downloadUrl, "completed", webResponse.content.length,
            classifyDownload(downloadUrl),clock.currentTimeMillis());

      cdnItem = patchPayloadFactory.create(webResponse.content, null);

      httpResponse = webResponse.getResponse();
      // The ETag is normalised and the server clock offset is updated before the response is
      // cached. timeTracker later converts the crawl time to server time.
      HttpHeaders.stripGzipFromEtag(httpResponse.getHeaders());
      timeTracker.updateFromHeaders(httpResponse.getHeaders());

    } else {
      // Without a network fetch, the caller's payload and headers stand in for the response, with
      // a synthetic status of 200.
      cdnItem = givenCdnItem;
      httpResponse = new HttpResponse(200, givenHttpHeaders, 0);
    }


    // isValidFor decides whether the payload can be applied to the cached copy, or to no copy at
    // all. If it cannot, the result is marked 405 with version -1, so the caller treats it as a
    // failed fetch.
    if (cdnItem.isValidFor(existingItem)) {
      byte[] content = cdnItem.decodeContent(itemUrl, existingItem);
      // content-length is rewritten to the decoded size, because a patch payload's own length
      // differs from the content it produces.
      httpResponse.updateField("content-length", content.length);

      // A copy is kept in savedDownloadsForCallbacks only when a callback is registered for this
      // url. startPrefetch hands these copies to fetcher.restoreSavedDownloads once the run ends.
      if (fetcher.hasCallback(itemUrl)) {
        savedDownloadsForCallbacks.put(itemUrl, new DownloadedData(content, httpResponse.getHeaders(), true));
      }

      // A patch is applied to the cached content, so the cached content type is kept
      String contentType = cdnItem.hasPatch() ? existingItem.contentType : httpResponse.getContentType();
      httpResponse.updateField("content-type", contentType);

      CachedStreamResponse responseToCache = buildCachedResponse(content, httpResponse);

      // The version carried with the cached response is the payload's target version, not the item
      // version the caller passed in.
      return new AsyncResult<>(responseToCache, cdnItem.getToVersion());
    } else {
      httpResponse.updateResponseCode(405);
      return new AsyncResult<>(new CachedStreamResponse(null, httpResponse, false), -1);
    }
  }


  private boolean hasAnchors() {
    return anchors != null && anchors.size() > 0;
  }

  // Must call in synchronized block
  // Returns true every sixth call, when an anchor download should be scheduled
  private boolean advanceThrottle() {
    // With no anchors configured, throttling never schedules anything and never advances the
    // counter.
    if (!hasAnchors()) {
      return false;
    }

    if (anchorScheduled) { // Just scheduled
      return false;
    }

    // Trace: startPrefetch sets the counter to 5, so with anchors configured the first call
    // schedules an anchor and resets the counter to 0. After onAnchorFinished clears
    // anchorScheduled, the next five calls move the counter from 0 up to 5 and return false, and
    // the call after that schedules again.
    if (throttleCounter == 5) {
      throttleCounter = 0;
      anchorScheduled = true;
    } else {
      throttleCounter ++;
      anchorScheduled = false;
    }
    return anchorScheduled;
  }

  /**
   * Downloads one catalog item on a worker thread. It also runs the HLS step, updates progress,
   * the latch and the total size, and finally frees its slot through drainQueue. Every run counts
   * allDownloadsLatch down exactly once, in the finally block.
   */
  private class DownloadTask implements Runnable {

    private final long iterationVersion;
    private final CatalogItem item;
    private final boolean[] itemUpToDate;
    private final Map<String, DownloadedData> savedDownloads;
    private final Set<CatalogItem> stillNeedToCheckHls;

    private final Long policyVersion;
    private final AtomicInteger itemsCount;
    private final AtomicLong totalSize;
    private final int totalItems;
    private final CountDownLatch allDownloadsLatch;

    private final HlsMonitor hlsMonitor;

    public DownloadTask(
        final long iterationVersion,
        final CatalogItem item,
        final boolean[] itemUpToDate,
        final Map<String,
        DownloadedData> savedDownloads,
        final Set<CatalogItem> stillNeedToCheckIfHlsRequiresPrefetch,
        final Long policyVersion,
        final AtomicInteger itemsCount,
        final AtomicLong totalSize,
        final int totalItems,
        final CountDownLatch allDownloadsLatch, final HlsMonitor hlsDownloadMonitor) {
      this.iterationVersion = iterationVersion;
      this.item = item;
      this.itemUpToDate = itemUpToDate;
      this.savedDownloads = savedDownloads;
      this.stillNeedToCheckHls = stillNeedToCheckIfHlsRequiresPrefetch;
      this.policyVersion = policyVersion;
      this.itemsCount = itemsCount;
      this.totalSize = totalSize;
      this.totalItems = totalItems;
      this.allDownloadsLatch = allDownloadsLatch;
      this.hlsMonitor = hlsDownloadMonitor;
    }


    @Override
    public void run() {
      final String url = item.url;
      boolean failureDuringDownload = false;
      boolean skipDownloadDueNetworkScore = false;
      try {
        downloadStats.setActive(true);

        long length = -1;

        // Items that were already up to date but are known HLS sources skip the plain download.
        // They still go through the HLS step, which decides whether they count as done.
        boolean itemUpToDatePendingHlsCheck = stillNeedToCheckHls.contains(item);

        // A newer iteration version or an abort skips the download entirely. length then stays -1,
        // so the item is not counted unless it was pending an HLS check.
        if (versionMonitor.checkVersion(iterationVersion) && !aborted) {
          boolean goodTimeToPrefetchItem = catalog.isLargeItem(item);
          // When isLargeItem returns false, the download is skipped, and losing wifi at that
          // moment sets wifiLost. That later adds 0x200 to the exit code.
          if (goodTimeToPrefetchItem) {

            acquireWakeLock();
            Logger.i(Logger.LOG_PREFETCH, "Prefetcher:", iterationVersion, " for item ", url);
            // This is set before the download starts, so any exception, or an outcome that never
            // reaches the success branch below, ends up recorded by failureTracker in the finally
            // block.
            failureDuringDownload = true;

            ResourceFetcher.Downloader downloadForUncachedItem = new ResourceFetcher.Downloader() {
              @Override
              public AsyncResult<CachedStreamResponse> fetch(final RangeSection range) throws IOException, ServiceMapManager.ServiceLookupException, VcdiffException {
                // CDN processing items go through fetchItem, which may apply a patch to the cached
                // copy. Other items are streamed straight from the network and bypass any cache.
                if (item.isCdnProcessing()) {
                  return fetchItem(url, item.publisherId,item.version, true, item.downloadKey, null, null, savedDownloads);
                } else {
                  String downloadUrl = buildItemDownloadUrl(item);
                  CachedStreamResponse webStreamResponse = resourceFetcher.fetchStreamWithRange(downloadUrl, range, item.requestHeaders, CacheMode.NETWORK_ONLY, true, downloadStats.fetchContext);

                  // The key matches the one removed after each fetchFromNetworkToUpdateCache call,
                  // so abortPrefetch can close a ranged part by itself.
                  openResponses.put(url + (range == null ? "" : "&&" + range.toString()), webStreamResponse);

                  CachedStreamResponse responseToCache;
                  // Content is read into memory when a callback wants it
                  if (fetcher.hasCallback(url)) {
                    byte[] content = IOUtils.toByteArray(webStreamResponse.stream);
                    savedDownloads.put(url, new DownloadedData(content, webStreamResponse.getHeaders(), true));
                    responseToCache = buildCachedResponse(content, webStreamResponse.response);
                  } else {
                    responseToCache = webStreamResponse;
                  }
                  return new AsyncResult<>(responseToCache, item.version);
                }
              }
            };


            if (!itemUpToDatePendingHlsCheck) {
              if (item.ranges == null) {

                // A result of -1 means the fetch failed. The last argument, 50000, is passed to
                // resourceFetcher as given.
                length = resourceFetcher.fetchFromNetworkToUpdateCache(url, downloadForUncachedItem, null, 0, item.version, policyVersion, item.hash, item.hashRange, item.hashRegex, item.hashRegexEncoding, 50000);
                openResponses.remove(url);

                if (length == -1) {
                  Logger.i(Logger.LOG_PREFETCH, "Failed to prefetch", url);
                } else {
                  // For CDN processing items the data usage line was already logged in fetchItem.
                  // It is logged here only when length is 0.
                  if (!item.isCdnProcessing() || (item.isCdnProcessing() && length == 0)){
                    Logger.i(Logger.LOG_DATA_USAGE, "Prefetcher: downloaded", length, classifyDownload(url), clock.currentTimeMillis(), '%',url);
                  }
                  recordDownloadedUrl(url);
                }
              } else {
                for (int i = 0; i < item.ranges.size(); i ++) {
                  // itemUpToDate holds one flag per range, in the same order as item.ranges.
                  // length keeps the value from the last part fetched, so an up-to-date part
                  // repeats the previous outcome.
                  if (!itemUpToDate[i]) { // fetch only parts that are not up-to-date
                    length = resourceFetcher.fetchFromNetworkToUpdateCache(url, downloadForUncachedItem, item.ranges.get(i), i, item.version, policyVersion, null, item.hashRange, item.hashRegex, item.hashRegexEncoding, 50_000);
                    openResponses.remove(url + "&&" + item.ranges.get(i));
                  }

                  if (length != -1) {
                    recordDownloadedUrl(url);
                  }
                }
              }
            }
          } else {
            Logger.i(Logger.LOG_PREFETCH, "Prefetcher: item", item.url, "was not downloaded due network conditions");
            skipDownloadDueNetworkScore = true;
            if (!networkMonitor.isWifiConnected()) {
              wifiLost = true;
            }
          }
        }

        HlsDownloader hls = hlsDownloaderProvider.get();
        // The HLS step runs for every item, even one skipped above. It gets openResponses so that
        // an abort can cut its streams as well.
        boolean hlsSuccess = hls.downloadHlsItem(item, downloadStats.fetchContext, policyVersion, hlsMonitor, openResponses, totalSize);
        if (hlsSuccess) {
          // An item counts as done only when the HLS step succeeded and either a plain download
          // produced a length or the item was waiting only on that check. Only then is its failure
          // cleared and its url dropped from remainingDownloads.
          if (itemUpToDatePendingHlsCheck || length != -1) {
            reportItemProgress(itemsCount, totalItems);

            failureTracker.clearFailure(url);

            failureDuringDownload = false;
            synchronized (remainingDownloads) {
              remainingDownloads.remove(url);
            }
          }
        }

      } catch (CacheWriteException e) {
        Logger.e(e, "During fetchFromNetworkToUpdateCache, cache write failed for", url, " (maybe already open for write by another thread?)");
      } catch (VcdiffException e){
        Logger.e(e, "During VCDIFF decode", url );
      } finally {
        if (failureDuringDownload) {
          failureTracker.recordFailure(url);
        }

        // The latch is counted down before drainQueue, so a waiter can wake while this thread is
        // still starting queued tasks.
        allDownloadsLatch.countDown();

        downloadStats.setActive(false);

        // Adds the item's size in the cache to the running total. startPrefetch compares that
        // total with the cache capacity.
        totalSize.addAndGet(cacheManager.getSize(url));

        // When the item was skipped, drainQueue does not schedule an anchor, so skipped items
        // never trigger anchor downloads.
        drainQueue(iterationVersion, false, skipDownloadDueNetworkScore);
      }
    }
  }

  /**
   * Passed to HlsDownloader. isIterationCurrent lets it stop when the run is stale or aborted, and
   * onUrlDownloaded adds its urls to the set an anchor failure deletes.
   */
  public interface HlsMonitor {

    boolean isIterationCurrent();

    void onUrlDownloaded(String url);
  }

  public interface PrefetchCallback {

    void onPrefetchStart(long time);

    void onItemQueued(CatalogItem item);

    void onItemProgress(int done, int total);

    void onPrefetchEnd(String logString);
  }


  /**
   * Finish an anchor download. Notify waiting threads and start queued downloads.
   */
  private void onAnchorFinished(long iterationVersion) {
    downloadStats.setActive(false);

    synchronized (anchorLock) {
      // The decrement and the countDown happen together under anchorLock, so a latch that
      // awaitAnchors sizes from runningAnchors is never counted down twice for one anchor.
      runningAnchors.decrementAndGet();
      if (anchorsLatch != null) {
        anchorsLatch.countDown();
      }
    }

    anchorScheduled = false;

    // schedules more downloads if throttling
    drainQueue(iterationVersion, true, false);
  }

  /**
   * Anchors are downloaded like regular items, but ignoring the OS cache.
   */
  private void scheduleAnchors(final long iterationVersion,
                               final boolean finalAnchorFlush) {
    if (anchors != null) {
      // Every configured anchor is started each time this runs, and runningAnchors rises by one
      // per anchor before its retry loop begins.
      int anchorSize = anchors.size();
      for (int i = 0; i < anchorSize; i ++) {
        downloadStats.setActive(true);

        final String anchorUrl = anchors.keyAt(i);
        final Integer anchorHash = anchors.valueAt(i);
        runningAnchors.incrementAndGet();

        // Builds a synthetic item that carries only the anchor url and its expected hash, so that
        // fetchAnchorFromNetwork can check the content.
        final CatalogItem anchorItem =
            new CatalogItem(anchorUrl, null, 99, null, 0, 0, null, null, null, anchorHash, null, null, null, -1, null, null);

        RetryHelper retryHelper = new RetryHelper(threadManager, Logger.getInstance(), 1_000);

        retryHelper.run(3, new RetryHelper.RetryCallback() {

          boolean fetched = false;
          boolean failed = false;

          @Override
          public boolean attempt() throws IOException {
            // A final flush, launched from awaitAnchors, runs even after an abort or a version
            // bump. A scheduled anchor only runs while the iteration is current and not aborted.
            if (finalAnchorFlush || (versionMonitor.checkVersion(iterationVersion) && !aborted )) {
              acquireWakeLock();
              Logger.i(Logger.LOG_PREFETCH, "Prefetcher anchor:", iterationVersion, "for item", anchorUrl);
              ResourceFetcher.Downloader downloadAnchor = new ResourceFetcher.Downloader() {
                @Override
                public AsyncResult<CachedStreamResponse> fetch(final RangeSection range)
                    throws IOException, ServiceMapManager.ServiceLookupException, VcdiffException {
                  CachedStreamResponse webStreamResponse = resourceFetcher.fetchStreamWithRange(anchorUrl, range, anchorItem.requestHeaders, CacheMode.NETWORK_ONLY_IGNORE_OS_CACHE, true, downloadStats.fetchContext);
                  return new AsyncResult<>(webStreamResponse, anchorItem.version);
                }
              };

              // A null result means the content could not be used. That is treated as a failed
              // anchor without retrying, because attempt still returns true.
              byte[] content = resourceFetcher.fetchAnchorFromNetwork(anchorUrl, downloadAnchor, anchorItem.hash);

              if (content == null) {
                Logger.i(Logger.LOG_PREFETCH, "Prefetcher anchor:", anchorUrl, "failed!!");
                failed = true;
                // The failed flag makes onFinished return early, so onAnchorFinished runs once,
                // from onFailure.
                onFailure(null);
              } else {
                fetched = true;
                Logger.i(Logger.LOG_DATA_USAGE , "Prefetcher anchor:", anchorUrl, content.length, classifyDownload(anchorUrl),clock.currentTimeMillis(), "completed");
              }
            }
            return true;
          }

          @Override
          public void onFailure(final Throwable lastThrown) {
            // An anchor failure aborts the whole iteration. Later, awaitAnchors sees anchorFailed,
            // deletes the urls downloaded since the last good anchor, and adds 0x100 to the exit
            // code.
            aborted = true;
            anchorFailed = true;
            if (lastThrown != null && !(lastThrown instanceof IOException)) {
              Logger.e(lastThrown, "Functional problem in anchor fetch during prefetch");
            }
            onAnchorFinished(iterationVersion);
          }

          @Override
          public void onFinished() {
            if (failed) {
              return;
            }
            // A good anchor clears downloadedUrls, so a later anchor failure deletes only what was
            // downloaded after this point.
            if (fetched) {
              synchronized (downloadedUrls) {
                downloadedUrls.clear();
              }
            }
            onAnchorFinished(iterationVersion);
          }

          @Override
          public String getName() {
            return "prefetchAnchor";
          }
        });
      }
    }
  }

  /**
   * An item is skipped only when the filter set is non-empty and contains the url.
   */
  private boolean shouldSkipItem(final String url,
                                 final Set<String> itemsToFilter,
                                 final boolean noItemsToFilter) {
    boolean filterListIsNotEmpty = !noItemsToFilter;
    return filterListIsNotEmpty && itemsToFilter.contains(url);
  }

  /*
   * Creates an extended ordered list of catalog items augmented by those that remained from the previous
   * prefetch iteration, without the filtered urls
   */
  private Collection<CatalogItem> mergeItems(Collection<CatalogItem> currentItems,
                                             Set<String> remainingFromPrevious,
                                             Set<String> urlsToFilter) {

    boolean noRemainingItemsFromPreviousPrefetch = remainingFromPrevious.isEmpty();
    boolean noItemsToFilter = urlsToFilter.isEmpty();

    itemsFiltered = false;

    if (noRemainingItemsFromPreviousPrefetch && noItemsToFilter) {
      return currentItems;
    } else {
      // Items left from the previous run go in first and current catalog items after them. The
      // LinkedHashSet keeps that order and ignores an item equal to one already added. Urls no
      // longer found in the catalog are dropped.
      LinkedHashSet<CatalogItem> merged = new LinkedHashSet<>();

      for (String url : remainingFromPrevious) {
        CatalogItem item = catalog.getItem(url);
        if (item != null) {
          if (!shouldSkipItem(url, urlsToFilter, noItemsToFilter)) {
            merged.add(item);
          } else {
            itemsFiltered = true;
          }
        }
      }

      for (CatalogItem item : currentItems) {
        String itemUrl = item.url;
        if (!shouldSkipItem(itemUrl, urlsToFilter, noItemsToFilter)) {
          merged.add(item);
        } else {
          Logger.i(Logger.LOG_PREFETCH, "Prefetcher: skip downloading", itemUrl);
          itemsFiltered = true;
        }
      }

      return merged;
    }
  }

  // Must call in synchronized block
  private boolean hasFreeSlot() {
    // An interactive device gets one slot and a non-interactive one gets getMaxThreads slots. A
    // scheduled anchor takes a slot. For example, while the device is interactive and an anchor is
    // pending, no item task can start.
    boolean isInteractive = deviceInfo.isInteractive();

    int numberOfOccupiedThreads = runningTasks + (anchorScheduled ? 1 : 0);
    return isInteractive ?
        numberOfOccupiedThreads < 1 :
        numberOfOccupiedThreads < threadManager.getMaxThreads();
  }

  private void notifyItemQueued(final CatalogItem item) {
    callbacks.dispatch(new CallbackRegistry.Invoker<PrefetchCallback>() {
      @Override
      public void invoke(PrefetchCallback callback) {
        callback.onItemQueued(item);
      }
    });
  }

  private void executeTask(DownloadTask task) {
    // Increments runningTasks before the thread starts. Each task later releases its slot through
    // drainQueue in its finally block.
    runningTasks ++;
    threadManager.runInNewThread(task);
  }

  /** Release a slot and start queued downloads while slots are free.
   * Must not throw exception as it is called from finally of download task
   */
  private void drainQueue(long iterationVersion, boolean calledByAnchor, boolean itemSkipped) {
    synchronized (queueLock) {
      if (!calledByAnchor) {
        runningTasks --;
      }
      // Scheduling an anchor takes a slot, so on an interactive device the loop stops right after
      // it. The queued tasks then wait for onAnchorFinished to drain the queue again.
      while (hasFreeSlot() && !pendingTasks.isEmpty()) {

        if (!itemSkipped && advanceThrottle()) {
          scheduleAnchors(iterationVersion, false);
          continue;
        }
        DownloadTask nextTask = pendingTasks.remove(0);
        executeTask(nextTask);
      }
    }
  }

  private void enqueueTask(DownloadTask downloadTask) {
    synchronized (queueLock) {
      // If throttling picks an anchor, the anchor takes the free slot and this task waits in
      // pendingTasks. The task is queued either way, so callbacks always hear about it.
      if (hasFreeSlot()) {

        if (advanceThrottle()) {
          scheduleAnchors(downloadTask.iterationVersion, false);
          pendingTasks.add(downloadTask);
        } else {
          executeTask(downloadTask);
        }
      } else {
        pendingTasks.add(downloadTask);
      }
    }

    notifyItemQueued(downloadTask.item);
  }

  /**
   * Queues a download of the item unless it is up to date or may not be cached now.
   */
  private void processItem(final long iterationVersion,
                           final AtomicInteger itemsCount,
                           final Map<String, DownloadedData> savedDownloadsForCallbacks,
                           final Long policyVersion,
                           final AtomicLong allItemsTotalSize,
                           final int totalItems,
                           final CountDownLatch allDownloadsLatch,
                           final Set<CatalogItem> stillNeedToCheckIfHlsRequiresPrefetch,
                           final CatalogItem item,
                           final long crawlTimeInMillis,
                           final HlsMonitor hlsDownloadMonitor) {

    // Recorded before anything else, so an item that never finishes stays in the set that
    // saveRemainingDownloads persists.
    synchronized (remainingDownloads) {
      remainingDownloads.add(item.url);
    }

    // A stale iteration still counts the latch down, so waitForDownloads is not left waiting for
    // items that will not run.
    if (!versionMonitor.checkVersion(iterationVersion)) {
      Logger.i(Logger.LOG_PREFETCH, "Prefetcher:", iterationVersion, "skipping item due to newer iteration version", iterationVersion, "<", versionMonitor.getVersion());
      allDownloadsLatch.countDown();
    } else {
      // The per-part up-to-date flags come from refreshItemParts with the current policy version.
      // DownloadTask reuses them to fetch only the stale ranges.
      boolean[] itemUpToDate = cacheManager.refreshItemParts(item, policyVersion);

      boolean isUpToDate = CacheManager.allUpToDate(itemUpToDate);

      catalog.isLargeItem(item);

      if (isActive(item)) {
        notifyItemQueued(item);
        clearActive(item);
      }

      // Each branch here counts the latch down once. An item that is up to date and not a known
      // HLS source is settled without a task. An up-to-date HLS source still gets a task, marked
      // in stillNeedToCheckIfHlsRequiresPrefetch, and a stale item gets a task too. An item not
      // allowed to cache is only counted, and counted as progress too if it is up to date.
      if (fetcher.isAllowedToCache(item, crawlTimeInMillis)) {
        if (isUpToDate) {
          if (!HlsDownloader.isKnownHlsSource(item)) {
            reportItemProgress(itemsCount, totalItems);
            allDownloadsLatch.countDown();
            allItemsTotalSize.addAndGet(cacheManager.getSize(item.url));

            synchronized (remainingDownloads) {
              remainingDownloads.remove(item.url);
            }

            return;
          } else {
            stillNeedToCheckIfHlsRequiresPrefetch.add(item);
          }
        }

        DownloadTask downloaderTaskForSingleItem = new DownloadTask(
            iterationVersion, item, itemUpToDate,
            savedDownloadsForCallbacks,
            stillNeedToCheckIfHlsRequiresPrefetch,
            policyVersion,
            itemsCount, allItemsTotalSize, totalItems, allDownloadsLatch, hlsDownloadMonitor);

        enqueueTask(downloaderTaskForSingleItem);
      } else {
        allDownloadsLatch.countDown();
        if (!isUpToDate) {
          Logger.i(Logger.LOG_PREFETCH, "Prefetcher:", iterationVersion, "Catalog item was too recently displayed from NETWORK directly, will not prefetch:", item.url);
        } else {
          reportItemProgress(itemsCount, totalItems);
        }
      }
    }

  }

  private void reportStats(final int exitCode, Long crawlTime) {
    long timeNowInMillis = clock.currentTimeMillis();
    downloadStats.markEnd(timeNowInMillis);
    long prefetchLatency = downloadStats.getLatency(timeNowInMillis);
    downloadStats.reportCounts();

    // The dated log line is built only at DEBUG level. The fetch record is sent whatever the
    // level.
    if (Logger.logLevel == Logger.LogLevel.DEBUG) {
      String time = DateFormat.getInstance().format(clock.currentTimeMillis());
      Logger.i(Logger.LOG_PREFETCH, "Reports: Prefetcher FetchStat downloadLatencyInMillis", prefetchLatency,
          "downloadSize", downloadStats.getDownloadSize(), "crawlTime", crawlTime, "exitCode", exitCode, "RT", time);
    }
    fetchStatsReporter.recordFetch(timeNowInMillis, downloadStats.getDownloadSize(), prefetchLatency, exitCode, crawlTime);
  }

  private void finishPrefetch(final int exitCode,
                              final String completedMessage,
                              final long iterationVersion,
                              final int doneItems,
                              final int totalItems) {
    Logger.i(Logger.LOG_PREFETCH, "Prefetcher:", iterationVersion, "prefetch end with exit code", exitCode);

    long timeNowInMillis = clock.currentTimeMillis();

    // These preferences feed getLastExitCode, getLastEndTime and isDue.
    preferences.putInt("pref_last_prefetch_exit_code", exitCode);
    preferences.putLong("pref_last_prefetch_end_time", timeNowInMillis);

    // Example: a success with 3 of 5 items done produces "successfully(3/5)". A failure uses
    // completedMessage in place of "successfully".
    final String prefetchEndMessage = (isSuccessExitCode(exitCode) ? "successfully" : completedMessage) + "(" + doneItems + "/" + totalItems + ")";

    callbacks.dispatch(new CallbackRegistry.Invoker<PrefetchCallback>() {
      @Override
      public void invoke(PrefetchCallback callback) {
        callback.onPrefetchEnd(prefetchEndMessage);
      }
    });

    logTraffic("prefetch end " + prefetchEndMessage);
    deviceReportCollector.recordTrafficStats();
    MemoryHandler.logMemoryStats();

    // clear is called only when the iteration version has not changed since the last check and the
    // device is not interactive.
    if (!versionMonitor.isChangedSinceCheck() && !deviceInfo.isInteractive()) {
      cacheManager.clear();
    }

  }

  private void scheduleRetryIfNeeded(int exitCode, final long iterationVersion) {
    // 0x200: retry needed on wifi only
    boolean needRetryOnAnyNetwork = !isSuccessExitCode(exitCode & ~0x200) || itemsFiltered;
    boolean needRetryOnWifiOnly = !needRetryOnAnyNetwork && (exitCode & 0x200) > 0;

    if (!needRetryOnAnyNetwork && !needRetryOnWifiOnly) {
      retries.resetRetries(iterationVersion);
    } else {
      // Retries are scheduled only when checkNetworkConditions(false) returns 0. Otherwise the
      // retry count is reset.
      boolean retryAllowed = downloadStats.checkNetworkConditions(false) == 0;
      if (retryAllowed) {
        // consumeRetry returns how many retries are left. When that is 0 nothing is scheduled.
        int retryCounter = retries.consumeRetry(iterationVersion);
        if (retryCounter > 0) {
          long updatedInterval = computeRetryInterval(retryCounter);
          scheduleRetry(updatedInterval, retryCounter, needRetryOnWifiOnly);
        } else {
          Logger.i(Logger.LOG_PREFETCH, "Prefetcher: prefetch will NOT schedule a retry because no retries are left out of", 2);
        }
      } else {
        retries.resetRetries(iterationVersion);
      }
    }
  }

  private void endPrefetch(final int exitCode,
                           final String completedMessage,
                           final long iterationVersion,
                           final int doneItems, final int totalItems) {
    finishPrefetch(exitCode, completedMessage, iterationVersion, doneItems, totalItems);
    scheduleRetryIfNeeded(exitCode, iterationVersion);
  }

  private void setSafeTime(long val) {
    preferences.putLong("safe_time", val);
  }

  private long getSafeTime() {
    return preferences.getLong("safe_time", -1L);
  }

  private void updateCatalogFreshness() {
    long catalogFreshnessDuration = catalog.getRefreshRateMillis();
    // A negative refresh rate stores -1, which checkCatalogRefresh reads as no refresh. For
    // example, a rate of 3,600,000 stored at time T gives T + 3,600,000.
    final long catalogFreshnessAbsoluteTime = catalogFreshnessDuration < 0 ?
        -1 :
        catalogFreshnessDuration + clock.currentTimeMillis();
    setSafeTime(catalogFreshnessAbsoluteTime);
  }

  /**
   * Re-evaluates the cached parts of every catalog item against the current policy version without
   * downloading anything.
   */
  private void refreshPolicyVersions() {
    Long currentPolicyVersion = policyManager.getPolicyVersion();
    Collection<CatalogItem> itemsToPrefetch = catalog.getItems();
    for (CatalogItem item : itemsToPrefetch) {
      cacheManager.refreshItemParts(item, currentPolicyVersion);
    }
  }

  private Set<String> loadRemainingDownloads() {
    Set<String> remainingItemsFromPreviousDownloads = new HashSet<>();
    try {
      // Any failure to read the store falls back to an empty set, so a missing or corrupt file
      // only loses the ordering hint.
      remainingItemsFromPreviousDownloads = remainingDownloadsStore.readOrDefault(remainingItemsFromPreviousDownloads);
    } catch (Throwable t) {
      Logger.w(Logger.LOG_PREFETCH, "Failed to extract remaining item from file");
    }
    return remainingItemsFromPreviousDownloads;
  }

  private void saveRemainingDownloads() {
    Set<String> remainingCopy;
    synchronized (remainingDownloads) {
      // The set is copied under its lock, so the file write does not hold the lock while download
      // threads finish.
      remainingCopy = new HashSet<>(remainingDownloads);
    }
    remainingDownloadsStore.write(remainingCopy);
  }

  private void abortPrefetch(final @Nullable CountDownLatch currentDownloadsLatch) throws InterruptedException {
    // Signals the item downloaders to stop working and exit.
    Logger.d("Prefetcher: Aborting!!!!!");
    // Download tasks and anchor attempts check this flag before starting, so work already queued
    // stops early.
    aborted = true;

    networkMonitor.refresh();
    if (currentDownloadsLatch != null) {
      // Unless power save mode is on, running downloads get up to 20 seconds to finish by
      // themselves before their streams are closed. After that, a further wait of up to 40 seconds
      // lets the tasks reach their finally blocks.
      if (!powerSaveChecker.isPowerSaveMode()) {
        currentDownloadsLatch.await(20_000, TimeUnit.MILLISECONDS);
      }
      long latchCount = currentDownloadsLatch.getCount();

      if (latchCount != 0L) {
        // The synchronized map's own lock is held, because iterating its entry set is not atomic.
        // A stream that fails to close is logged, and its entry stays in the map until the final
        // clear.
        synchronized (openResponses) {
          Iterator<Map.Entry<String, CachedStreamResponse>> iterator = openResponses.entrySet().iterator();

          while (iterator.hasNext()) {
            try {
              Map.Entry<String, CachedStreamResponse> response = iterator.next();
              if (response.getValue().stream != null) {
                Logger.i(Logger.LOG_PREFETCH, "Prefetcher: Disconnect during", response.getKey());
                response.getValue().stream.close();
              }
              iterator.remove();
            } catch (IOException e) {
              Logger.e(e);
            }
          }
        }
      }

      currentDownloadsLatch.await(40_000, TimeUnit.MILLISECONDS);
      latchCount = currentDownloadsLatch.getCount();
      if (latchCount != 0L) {
        Logger.w(Logger.LOG_PREFETCH,
            "Prefetcher: exiting prefetch while currentDownloadsLatch is not 0 !!! Note that items canceled before they started to run to not decrease count");
      }
    }

    if (!openResponses.isEmpty()) {
      openResponses.clear();
    }
  }

  /**
   * Waits for running anchors (or an extra anchor) and wipes the downloaded urls from the cache if an anchor failed.
   * @return the exit code
   */
  private int awaitAnchors(int exitCode,
                           final long iterationVersion) throws InterruptedException {
    if (hasAnchors()) {

      boolean anchorIsRunning = false;

      // A known anchor failure skips any waiting. The downloaded urls are then removed below.
      if (!anchorFailed) {
        synchronized (anchorLock) {
          int numberOfRunningAnchors = runningAnchors.get();
          if (numberOfRunningAnchors > 0) {
            // The latch is sized to the anchors running at this moment, and both the size and the
            // decrements happen under anchorLock. The wait is capped at 5 seconds.
            anchorsLatch = new CountDownLatch(numberOfRunningAnchors);
            anchorIsRunning = true;
          }
        }

        if (anchorIsRunning) {
          anchorsLatch.await(5000, TimeUnit.MILLISECONDS);
        } else if (versionMonitor.checkVersion(iterationVersion) && !downloadedUrls.isEmpty()) {
          if (launchExtraAnchor(iterationVersion)) {
            // Wait only if anchor scheduled
            anchorsLatch.await(5_000, TimeUnit.MILLISECONDS);
          }
        }
      }

      // This is checked again after waiting, because an anchor that fails during the wait also
      // triggers the cleanup.
      if (anchorFailed) {
        synchronized (downloadedUrls) {
          for (String url : downloadedUrls) {
            try {
              cacheManager.deleteEntry(url);
            } catch (IOException e) {
              Logger.e("failed to remove", url, "from cache");
            }
          }
          downloadedUrls.clear();
          // 0x100 marks that downloaded content was removed because an anchor failed.
          exitCode = exitCode | 0x100;
        }
      }
    }
    return exitCode;
  }

  /**
   * Stop all prefetch downloads on failure and wait for anchor downloads to finish or be canceled
   */
  private int stopDownloads(int exitCode,
                            final @Nullable CountDownLatch currentDownloadsLatch,
                            final long iterationVersion) {
    try {
      // Downloads are aborted only on a failure code. On success, running anchors are still
      // awaited.
      if (!isSuccessExitCode(exitCode)) {
        abortPrefetch(currentDownloadsLatch);
      }

      exitCode = exitCode | awaitAnchors(exitCode, iterationVersion);

      return exitCode;
    } catch (InterruptedException e) {
      Logger.e(e);
      return exitCode;
    }
  }

  private void processAllItems(
      final long iterationVersion,
      final HlsMonitor hlsDownloadMonitor,
      final AtomicInteger itemsCount,
      final AtomicLong allItemsTotalSize,
      final Integer totalItems,
      final long crawlTimeInMillis,
      final Long policyVersion,
      final Collection<CatalogItem> sortedItemsToPrefetch,
      final CountDownLatch allDownloadsLatch,
      final Set<CatalogItem> stillNeedToCheckIfHlsRequiresPrefetch,
      final Map<String, DownloadedData> savedDownloadsForCallbacks) {
    Logger.i(Logger.LOG_PREFETCH, "Prefetcher:", iterationVersion, "catalog of", totalItems, "items");

      for (final CatalogItem item : sortedItemsToPrefetch) {
        processItem(iterationVersion,
            itemsCount, savedDownloadsForCallbacks,
            policyVersion, allItemsTotalSize,
            totalItems,
            allDownloadsLatch,
            stillNeedToCheckIfHlsRequiresPrefetch, item, crawlTimeInMillis, hlsDownloadMonitor);
      }
  }

  private int waitForDownloads(int prefetchExitCode, CountDownLatch allDownloadsLatch) {
    try {
      boolean done = false;
      // Polls once per second. Once the progress or conditions checks turn the code non-zero, the
      // loop exits without waiting for the remaining downloads.
      while (!done && isSuccessExitCode(prefetchExitCode)) {
        done = allDownloadsLatch.await(1_000, TimeUnit.MILLISECONDS);

        if (!done) {
          prefetchExitCode = prefetchExitCode | downloadStats.getProgressExitCode();
          prefetchExitCode = prefetchExitCode | downloadStats.getConditionsExitCode();
        }
      }
    } catch (InterruptedException e) {
      // Interruption adds bit 4 to the exit code.
      prefetchExitCode = prefetchExitCode | 4;
      Logger.e(e);
    }
    return prefetchExitCode;
  }

  private int runPrefetchPhase(
      final long iterationVersion,
      final HlsMonitor hlsDownloadMonitor,
      final AtomicInteger itemsCount,
      final AtomicLong allItemsTotalSize,
      final Integer totalItems,
      int prefetchExitCode,
      final long crawlTimeInMillis,
      final Long policyVersion,
      final Collection<CatalogItem> sortedItemsToPrefetch,
      final CountDownLatch allDownloadsLatch,
      final Set<CatalogItem> stillNeedToCheckIfHlsRequiresPrefetch,
      final Map<String, DownloadedData> savedDownloadsForCallbacks) {

    processAllItems(iterationVersion, hlsDownloadMonitor, itemsCount, allItemsTotalSize, totalItems, crawlTimeInMillis, policyVersion,
        sortedItemsToPrefetch, allDownloadsLatch, stillNeedToCheckIfHlsRequiresPrefetch, savedDownloadsForCallbacks);

    prefetchExitCode = waitForDownloads(prefetchExitCode, allDownloadsLatch);
    return prefetchExitCode;
  }


  public void startPrefetch(boolean needPolicyUpdate, boolean catalogOnly) {
    // Nothing runs, and no state changes, while the gate is disabled.
    if (!DisableableGate.isEnabled()) {
      Logger.i(Logger.LOG_PREFETCH, "prefetch abort because Tornetro is inactive");
      return;
    }

    // Captured once, so the HLS monitor and every task can detect a bump by triggerPrefetch during
    // this run.
    long currentIterationVersion = versionMonitor.getVersion();

    final HlsMonitor hlsDownloadMonitor = new HlsMonitor() {
      @Override
      public void onUrlDownloaded(final String url) {
        recordDownloadedUrl(url);
      }

      @Override
      public boolean isIterationCurrent() {
        return versionMonitor.checkVersion(currentIterationVersion) && !aborted;
      }
    };


    // checkCatalogRefresh polls this flag
    prefetchRunning = true;

    unregisterScheduler();

    // If triggerPrefetch already bumped the version past the captured value, this run yields and
    // clears prefetchRunning.
    if (!versionMonitor.checkVersion(currentIterationVersion)) {
      prefetchRunning = false;
      return;
    }

    AtomicInteger itemsCount = new AtomicInteger(0);
    Logger.i(Logger.LOG_PREFETCH, "Prefetcher:", currentIterationVersion, "prefetch start");

    acquireWakeLock();
    int totalItems = 0;
    try {
      final long prefetchStartTime = clock.currentTimeMillis();
      callbacks.dispatch(new CallbackRegistry.Invoker<PrefetchCallback>() {
        @Override
        public void invoke(PrefetchCallback callback) {
          callback.onPrefetchStart(prefetchStartTime);
        }
      });

      logTraffic("prefetch start");
      networkMonitor.refresh();

      try {
        deviceReportCollector.collect(1);
      } catch (Exception e) {
        Logger.e(e, "Sensor manager exception, Prefetch will continue");
      }

      int prefetchExitCode = 0;
      // The three checks are ORed into one code. Any non-zero result skips the whole download
      // branch and goes to the not-started path.
      prefetchExitCode |= downloadStats.checkFailures();
      prefetchExitCode |= policyFetcher.getNetworkScore();
      prefetchExitCode |= downloadStats.checkNetworkConditions(networkMonitor.getWifiStats().connected);

      final String completedMessage;
      if (isSuccessExitCode(prefetchExitCode)) {

        boolean policyUpdateSuccess;

        // The policy is fetched when the caller asks for it or a previous update left the monitor
        // dirty. A failed update sets the dirty flag again so the next run retries it.
        if (needPolicyUpdate || versionMonitor.isDirty()) {
          policyUpdateSuccess = policyFetcher.updatePolicy(downloadStats.fetchContext);
        } else {
          policyUpdateSuccess = true;
          Logger.i(Logger.LOG_PREFETCH, "Prefetcher: Skipped updated policy");
        }

        long crawlTimeMillis = policyManager.getCrawlTime();
        // The policy crawl time is multiplied by 1000 and converted to server time. -1 means the
        // offset is unknown, and the value is passed on unchanged either way.
        long crawlTimeInMillis = timeTracker.toServerTime(crawlTimeMillis * 1000);
        if (crawlTimeInMillis == -1) {//It means that the offset is unknown. We cannot use crawl time.
          Logger.d("Prefetcher: prefetch times. server time offset unknown !!");
        } else {
          Logger.d("Prefetcher: prefetch times. server time:",
              timeTracker.getLatestServerUpdateMillis(),
              "offset", timeTracker.getTimeDiffMillis(), "crawlTime(adjusted)", crawlTimeInMillis);
        }

        versionMonitor.setDirty(!policyUpdateSuccess);


        if (!policyUpdateSuccess) {
          endPrefetch(8, "Policy update failed", currentIterationVersion, 0, 0);
          return;
        } else {
          updateCatalogFreshness();

          // A catalog-only run refreshes part versions and records success with no downloads. It
          // ends through finishPrefetch, so no retry is scheduled.
          if (catalogOnly) {
            refreshPolicyVersions();
            finishPrefetch(0, "Prefetch catalog only - policy received successfully", currentIterationVersion, 0, 0);
            return;
          }

          Long currentPolicyVersion = policyManager.getPolicyVersion();
          Collection<CatalogItem> itemsToPrefetch = catalog.getItems();

          // Downloads left over from the previous prefetch are stored in a file
          remainingDownloadsStore = new FileObjectStore(context, "prefetch_remaining_downloads.ser");
          // The stored set is loaded into remainingDownloads only so mergeItems can order those
          // items first. The set is then cleared, because processItem adds each queued url again.
          Set<String> storedRemainingDownloads = loadRemainingDownloads();


          synchronized (remainingDownloads) {
            remainingDownloads.clear();
            if (storedRemainingDownloads != null) {
              remainingDownloads.addAll(storedRemainingDownloads);
            }
          }

          failureTracker.load();
          Set<String> downloadsUrlsToFilter = failureTracker.getSuppressedUrls();
          final Collection<CatalogItem> sortedItemsToPrefetch = mergeItems(itemsToPrefetch, remainingDownloads, downloadsUrlsToFilter);

          synchronized (remainingDownloads) {
            remainingDownloads.clear();
          }

          // Some things must only be reset at the beginning of each successful prefetch run
          downloadStats.reset();

          aborted = false;
          anchorFailed = false;
          pendingTasks = new ArrayList<>();
          runningTasks = 0;
          anchorScheduled = false;
          // Starting the counter at 5 makes the first throttle check schedule the anchors before
          // any item task.
          throttleCounter = 5;
          runningAnchors = new AtomicInteger(0);
          anchorsLatch = null;
          final AtomicLong allItemsTotalSize = new AtomicLong(0);
          wifiLost = false;

          Set<CatalogItem> stillNeedToCheckIfHlsRequiresPrefetch = new HashSet<>();

          final Map<String, DownloadedData> savedDownloadsForCallbacks = new ArrayMap<>();

          totalItems = sortedItemsToPrefetch.size();

          // The latch counts one per merged item. Every path in processItem and DownloadTask
          // counts it down once.
          final CountDownLatch allDownloadsLatch = new CountDownLatch(totalItems);


          prefetchExitCode = runPrefetchPhase(currentIterationVersion, hlsDownloadMonitor,
              itemsCount, allItemsTotalSize, totalItems, prefetchExitCode, crawlTimeInMillis, currentPolicyVersion, sortedItemsToPrefetch,
              allDownloadsLatch, stillNeedToCheckIfHlsRequiresPrefetch, savedDownloadsForCallbacks);

          CountDownLatch secondPrefetchDownloadsLatch = null;
          // A second phase runs only after a clean first phase, outside power save mode. It
          // re-processes urls that failureTracker offers for a second chance and adds their count
          // to totalItems.
          if (isSuccessExitCode(prefetchExitCode)) {

            if (!powerSaveChecker.isPowerSaveMode()) {
              Set<String> urlsToTry = failureTracker.getSecondChanceUrls();
              if (!urlsToTry.isEmpty()) {
                // Some downloads failed in the current iteration; try them again
                Collection<CatalogItem> items = catalog.getItemsFor(urlsToTry);

                int secondChanceItemsToPrefetchSize = items.size();
                if (secondChanceItemsToPrefetchSize > 0) {
                  totalItems = totalItems + secondChanceItemsToPrefetchSize;
                  Logger.i(Logger.LOG_PREFETCH, "Prefetcher:", currentIterationVersion, "catalog plus second-chance items:", totalItems);

                  secondPrefetchDownloadsLatch = new CountDownLatch(secondChanceItemsToPrefetchSize);

                  prefetchExitCode |= runPrefetchPhase(currentIterationVersion, hlsDownloadMonitor,
                      itemsCount, allItemsTotalSize, totalItems, prefetchExitCode, crawlTimeInMillis, currentPolicyVersion, items,
                      secondPrefetchDownloadsLatch, stillNeedToCheckIfHlsRequiresPrefetch, savedDownloadsForCallbacks);
                }
              }
            }
          }

          // no second phase: the first phase's downloads are the ones to stop
          prefetchExitCode = prefetchExitCode | stopDownloads(prefetchExitCode,
              secondPrefetchDownloadsLatch != null ? secondPrefetchDownloadsLatch : allDownloadsLatch, currentIterationVersion);

          cacheManager.updateCapacity();

          fetcher.restoreSavedDownloads(savedDownloadsForCallbacks);


          int doneCount = itemsCount.get();
          // The code is reset to 0 when every item was counted or every item is now up to date,
          // which discards bits set earlier. Otherwise 8 is added. The wifi loss bit is applied
          // after this, so it survives the reset.
          if (doneCount == totalItems || allItemsUpToDate(sortedItemsToPrefetch)) {
            prefetchExitCode = 0;
          } else {
            if (doneCount != totalItems) {
              prefetchExitCode |= 8;
            }
          }

          if (wifiLost) {
            prefetchExitCode |= 0x200;
          }

          catalog.saveAdditionalUrls();
          saveRemainingDownloads();

          long requiredSpaceForAllCatalogItems = allItemsTotalSize.get();
          long cacheCapacity = cacheManager.getCacheCapacity();
          // Example: with a capacity of 1,000,000,000 bytes, a total above 950,000,000 is logged
          // as reaching the high watermark.
          if (requiredSpaceForAllCatalogItems > cacheCapacity * 0.95) {
            Logger.e("Prefetch: downloaded size", requiredSpaceForAllCatalogItems, "reached cache high watermark! This may cause some fetched data to be thrown from the cache, most likely the feed");
          }


          completedMessage = "with failures (exit code " + prefetchExitCode + ") after " + doneCount + " of " + totalItems;
          reportStats(prefetchExitCode, policyManager.getCrawlTime());
        }
      } else {
        // When conditions block the run, a requested policy update is left marked dirty for next
        // time. Otherwise part versions are refreshed against the current policy.
        if (needPolicyUpdate) {
          versionMonitor.setDirty(true);
        } else {
          refreshPolicyVersions();
        }
        completedMessage = "not started due to " + prefetchExitCode;
      }


      endPrefetch(prefetchExitCode, completedMessage, currentIterationVersion, itemsCount.get(), totalItems);
    } finally {
      try {
        // The nested finally ensures prefetchRunning is cleared and the wake lock released even if
        // flushing the failure tracker throws.
        failureTracker.flush();
      } finally {
        prefetchRunning = false;
        releaseWakeLock();
        if (wakeLock != null && wakeLock.isHeld()) {
          Logger.e("Prefetch wakelock still held after all tasks completed!");
        }
      }
    }
  }

  private boolean launchExtraAnchor(final long iterationVersion) {
    // An extra anchor is worth running only when this run downloaded bytes and anchors exist. The
    // latch is created before scheduling, so onAnchorFinished can count it down.
    if (downloadStats.getDownloadSize() > 0 && hasAnchors()) {
      anchorsLatch = new CountDownLatch(anchors.size());

      scheduleAnchors(iterationVersion, true);
      return true;
    }
    Logger.d("No need for extra anchor");
    return false;
  }

  private void logTraffic(final String scenario) {
    int uid = context.getApplicationInfo().uid;
    // TrafficStats reports bytes for the app's uid. Integer division by 1024 gives whole
    // kilobytes, rounded down.
    long kbUpload = TrafficStats.getUidTxBytes(uid) / 1024;
    long kbDownload = TrafficStats.getUidRxBytes(uid) / 1024;
    Logger.i(Logger.LOG_PREFETCH, scenario, " Up: ", kbUpload, "Kbytes down: ", kbDownload, "Kbytes");
  }

  private void reportItemProgress(final AtomicInteger itemsCount, final int totalItemsToPrefetch) {
    // incrementAndGet gives each caller a distinct running count, even from several download
    // threads, and callbacks receive that count with the total.
    final int currentItem = itemsCount.incrementAndGet();

    callbacks.dispatch(new CallbackRegistry.Invoker<PrefetchCallback>() {
      @Override
      public void invoke(PrefetchCallback callback) {
        callback.onItemProgress(currentItem, totalItemsToPrefetch);
      }
    });
  }

  // Categorizes downloads for logging: image, feed, wifi feed, other

  private int classifyDownload(final String downloadUrl) {
    // The checks run in order, so a url matching more than one pattern gets the first match. For
    // example, a url with both "jpg" and "file=feed&" returns 1.
    if (downloadUrl.contains("jpg")) {
      return 1;
    } else if (downloadUrl.contains("file=feed&")) {
      return 2;
    } else if (downloadUrl.contains("file=feedW&")) {
      return 3;
    } else {
      return 4;
    }
  }

  private void parseAnchors(final JSONArray prefetchAnchorJson) {
    // The map is replaced even when the array is null, so a policy without anchors disables
    // throttling. A malformed entry is logged and skipped without dropping the others.
    anchors = new SimpleArrayMap<>();

    if (prefetchAnchorJson != null) {
      for (int i = 0; i < prefetchAnchorJson.length(); i++) {
        try {
          JSONObject anchor = (JSONObject) prefetchAnchorJson.get(i);
          String url = anchor.getString("aU");
          int hash = anchor.getInt("aC");
          anchors.put(url, hash);
          Logger.d("parsePrefetchAnchors added", url, "hash", hash);

        } catch (JSONException e) {
          Logger.e(e, "parsePrefetchAnchors failed for", prefetchAnchorJson);
        }
      }
    }

  }

  /**
   * Calls parseAnchors with the JSON array stored under "pA" whenever the policy updates it. The
   * object variant of onPolicyUpdated is left empty.
   */
  private final PolicyUpdateListener anchorConfigListener = new PolicyUpdateListener() {

    @Override
    public PolicyManager.ValueType getValueType() {
      return PolicyManager.ValueType.JSONArray;
    }

    @Override
    public String getConfigKey() {
      return "pA";
    }

    @Override
    public String getTag() {
      return getConfigKey();
    }

    @Override
    public Set<String> getDependencies() {
      return Prefetcher.this.policyDependencies;
    }

    @Override
    public void onPolicyUpdated(JSONObject object, boolean isInitialLoad) {
    }

    @Override
    public void onPolicyUpdated(JSONArray jsonArray, boolean isInitialLoad) {
      parseAnchors(jsonArray);
    }
  };



  public void initialize() {
    policyManager.registerListener(downloadStats.configListener);
    policyManager.registerListener(anchorConfigListener);

    // A pending retry count left from an earlier process schedules a retry straight away when the
    // SDK starts.
    int pendingCounter = retries.getPendingCount();
    boolean isPrefetchPending = pendingCounter > 0;
    if (isPrefetchPending) {
      scheduleRetry(computeRetryInterval(pendingCounter), pendingCounter, false);
    }

    if (permissionsTester.isPermissionGranted(Manifest.permission.WAKE_LOCK)) {
      wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Prefetch");
      // Not reference counted, so one release undoes any number of acquires made during a run.
      wakeLock.setReferenceCounted(false);
    } else {
      Logger.w(Logger.LOG_PREFETCH, "App does not hold wakelock permission - prefetch may fail!");
    }
  }

  private long computeRetryInterval(int retryCounter) {
    // Converting seconds to seconds leaves 600, so the result is 600 plus the counter. For
    // example, a counter of 2 gives 602.
    long updatedInterval = TimeUnit.SECONDS.toSeconds(600) + retryCounter;
    Logger.d("Prefetcher: Interval update to", updatedInterval);
    return updatedInterval;
  }

  public void unregisterScheduler() {
    Logger.d("Prefetcher: unregistering from NetworkScheduler");
  }

  private void scheduleRetry(long scheduleInterval, int retryCounter, boolean wifiOnly) {
    Logger.i(Logger.LOG_PREFETCH, "Prefetcher: scheduling prefetch retry with interval",
        scheduleInterval, "count", retryCounter, "of", 2, wifiOnly ? "on wifi" : "");

    long minimumDelayBeforeRetryInSeconds = TimeUnit.MINUTES.toSeconds(1);
    Math.max(scheduleInterval, minimumDelayBeforeRetryInSeconds + 1);

    permissionsTester.isPermissionGranted(Manifest.permission.RECEIVE_BOOT_COMPLETED);
  }


  public void triggerPrefetch(final String source) {
    // Bump the iteration version so that older iterations stop
    versionMonitor.bumpVersion();

    if ("gcm_receiver".equals(source) || "prefetch_now_button".equals(source)) {
      retries.setRetries(2);
    }


    ComponentName component = new ComponentName(context.getPackageName(),
        PrefetchIntentService.class.getName());

    Intent intent = new Intent();
    intent.setComponent(component);
    // startWakefulService holds a wake lock while the intent service starts. PrefetchIntentService
    // is the component it targets.
    WakefulBroadcastReceiver.startWakefulService(context, intent);
  }

  public long getLastEndTime() {
    return preferences.getLong("pref_last_prefetch_end_time", 0L);
  }

  public int getLastExitCode() {
    return preferences.getInt("pref_last_prefetch_exit_code", 0);
  }

  protected boolean isDue() {
    // True only when no run is active and more than 1000 ms have passed since the end time stored
    // by finishPrefetch.
    return !prefetchRunning && clock.currentTimeMillis() - getLastEndTime() > 1000;
  }

  public void checkCatalogRefresh() {
    // A stored -1 means the catalog has no refresh rate, so no refresh is ever triggered.
    // Otherwise a refresh starts once the stored time has passed and no run is active.
    long catalogAbsoluteRefreshTime = getSafeTime();
    if (catalogAbsoluteRefreshTime == -1) {
      return;
    }
    if (clock.currentTimeMillis() > catalogAbsoluteRefreshTime && !prefetchRunning) {
      Logger.i(Logger.LOG_PREFETCH, "Updating catalog, catalog refresh time:", catalogAbsoluteRefreshTime);
      PrefetchIntentService.enqueueCGcm("prefetch_catalog_validation");
      triggerPrefetch("prefetch_catalog_validation");
    }
  }
}
