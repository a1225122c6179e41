/*
 * Serves URL content as streams, choosing between a fresh cache entry, a network request, or a
 * splice of cached and network segments planned by a FetchPlaylist and joined by
 * CombiningInputStream. Most public read paths go through fetchStreamPerActivator, which uses
 * fetchCombinedStream while DisableableGate is enabled and a plain GET otherwise. Each response
 * handed back to callers is a CachedStreamResponse whose headers are finalized by provideHeaders
 * with a do-not-store flag, set when the policy is in its push period and the content came from
 * cache. Separate paths download anchors with a checksum check and write network downloads into
 * CacheManager. A combined stream owns its network connection and cache entry: closing it
 * disconnects, closes the entry and saves refreshed metadata, so callers must close it.
 * requestedUrls is shared mutable state filled by the fetchResponseStream methods.
 */
package net.tornetro.sdk.fetch;

import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import net.tornetro.sdk.cache.CacheManager;
import net.tornetro.sdk.cache.CacheMetadata;
import net.tornetro.sdk.cache.disk.DiskCache;
import net.tornetro.sdk.api.TornetroResponseStream;
import net.tornetro.sdk.cache.stream.CachedResponse;
import net.tornetro.sdk.checksum.CrcOutputStream;
import net.tornetro.sdk.checksum.RangeCrcOutputStream;
import net.tornetro.sdk.config.DisableableGate;
import net.tornetro.sdk.config.PolicyManager;
import net.tornetro.sdk.config.ServiceMapManager;
import net.tornetro.sdk.config.patch.vcdiff.error.VcdiffException;
import net.tornetro.sdk.utils.ByteCountListener;
import net.tornetro.sdk.utils.CachedStreamResponse;
import net.tornetro.sdk.utils.CombiningInputStream;
import net.tornetro.sdk.utils.ConnectionResponse;
import net.tornetro.sdk.utils.CountingInputStream;
import net.tornetro.sdk.utils.HttpHeaders;
import net.tornetro.sdk.utils.HttpResponse;
import net.tornetro.sdk.utils.HttpUtil;
import net.tornetro.sdk.utils.InvalidUrlException;
import net.tornetro.sdk.utils.Logger;
import net.tornetro.sdk.utils.RangeSection;
import net.tornetro.sdk.utils.SystemClock;
import net.tornetro.utils.AsyncResult;
import net.tornetro.utils.DateParser;

import org.apache.commons.io.IOUtils;

/**
 * Fetcher in Tornetro SDK layer. Combines cached and network streams and
 * decides whether fetched items should be stored by the caller.
 */
@Singleton
public class ResourceFetcher {

   /**
    * HTTP client used for plain GET and POST streams and for the cached GET in
    * fetchCombinedStream; every call in this class passes 40000 for both timeout arguments.
    */
   @Inject
   HttpUtil httpClient;

   /**
    * Cache store queried for entries, freshness and completeness; it also receives downloaded
    * content through writeToCache and refreshed metadata when a combined stream closes.
    */
   @Inject
   CacheManager cacheStore;

   /**
    * Receives fully read bodies from the feed and hit-and-update paths through handleFetchedBytes.
    */
   @Inject
   Fetcher cacheWriter;

   /**
    * A new FetchPlaylist is taken for every fetchCombinedStream call, since each one holds the
    * segment plan and response code for a single request.
    */
   @Inject
   Provider<FetchPlaylist> fetchListProvider;

   /**
    * Supplies the policy version given to playlist preparation and the push-period flag behind the
    * do-not-store decision.
    */
   @Inject
   PolicyManager policy;

   /**
    * Clock whose current time is handed to FetchPlaylist.prepare.
    */
   @Inject
   SystemClock timeSource;

   //Not thread-safe.
   public Set<String> requestedUrls = new HashSet<String>();

   /**
    * Empty; all collaborators arrive by field injection, which ResourceFetcherFactory performs
    * right after construction.
    */
   @Inject
   public ResourceFetcher() {
   }

   /**
    * Mutates the given map in place; a null range leaves it untouched, so the request asks for the
    * whole resource.
    */
   public void addRangeHeader(Map<String, String> headers, RangeSection range) {
      if (range != null) {
         headers.put("range", HttpHeaders.buildRangeHeader(range.start, range.end));
      }
   }

   /**
    * Works on a copy of requestHeaders, so the range header added here and the conditional-header
    * stripping and range replacement in fetchCombinedStream never touch the caller's map. May
    * return null exactly when fetchStreamPerActivator does.
    */
   @Nullable
   public CachedStreamResponse fetchStreamWithRange(String url,
                                                    RangeSection range,
                                                    ArrayMap<String, String> requestHeaders,
                                                    CacheMode cacheMode,
                                                    boolean downloadForTornetroCache,
                                                    ByteCountListener progressCallback) throws IOException {
      Map<String, String> headers = new ArrayMap<>(requestHeaders);
      addRangeHeader(headers, range);
      return fetchStreamPerActivator(url, headers, cacheMode, downloadForTornetroCache, progressCallback);
   }

   /**
    * Downloads an anchor through the given Downloader with no range, checksums it while copying it
    * into memory, and returns the bytes only when the checksum equals expectedHash. Returns null
    * for a response code of 300 or more, for a checksum mismatch, and when one of the listed
    * network exceptions is caught; other IOExceptions propagate.
    */
   public byte[] fetchAnchorFromNetwork(String url, Downloader downloaderCallback, Integer expectedHash) throws
                                                                                                         IOException {
      ByteArrayOutputStream os = null;
      InputStream is = null;
      byte[] data = null;

      Logger.d("Fetch: fetchAnchorFromNetwork for", url);

      try {
         AsyncResult<CachedStreamResponse> webStreamResponse = downloaderCallback.fetch(null);
         CachedStreamResponse contents = webStreamResponse.value;
         is = contents.stream;
         // Redirects and error statuses give null without reading the body.
         if (contents.getResponseCode() >= 300) {
            Logger.i(Logger.LOG_PREFETCH, "Fetch: Anchor response code: ", contents.getResponseCode());
            return null;
         }

         os = new ByteArrayOutputStream(512);
         // The checksum stream passes every byte on to os while accumulating the checksum, so a
         // single copy yields both the bytes and their hash.
         CrcOutputStream crcOutputStream = new RangeCrcOutputStream(os, null);
         int copy = IOUtils.copy(is, crcOutputStream);
         Logger.i(Logger.LOG_PREFETCH, "Fetch: copy", copy, "bytes for crcOutputStream");
         int calculatedHash = crcOutputStream.getChecksum();

         //If the hashes don't match, something is wrong, discard the anchor.
         if (calculatedHash != expectedHash) {
            // On a mismatch the received bytes are logged as hex and the first value of each
            // response header is logged for diagnosis; then the anchor is dropped.
            Logger.i(Logger.LOG_PREFETCH, "Fetch: fetchAnchorFromNetwork: hash calculated ", calculatedHash,
                     "expected", expectedHash);
            data = os.toByteArray();
            logHexBytes(data);
            Map<String, List<String>> httpHeaders = contents.response.getHeaders();
            Set<String> headers = httpHeaders.keySet();
            for (String header : headers) {
               List<String> value = httpHeaders.get(header);
               Logger.i(Logger.LOG_PREFETCH, header, value.get(0));
            }
            return null;
         }
         data = os.toByteArray();
      }
      catch (InterruptedIOException
         | SocketException
         | ServiceMapManager.ServiceLookupException
         | VcdiffException e) {
         // These exception types count as expected network failures: they are logged as warnings
         // and null is returned, since data has not been assigned yet.
         Logger.w(Logger.LOG_FETCH, e, "During fetchAnchorFromNetwork, unable to fetch data due to normal network-related exception, for URL:", url);
      }
      finally {
         // Runs on every exit path, including the early null returns.
         IOUtils.closeQuietly(is);
         IOUtils.closeQuietly(os);
      }

      return data;
   }

   /**
    * Lookup table indexed by a 4-bit value to give its uppercase hex digit.
    */
   protected final static char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();
   /**
    * Logs each byte as two uppercase hex digits, high nibble first; for example the byte 0xA7 (-89
    * as a signed byte) becomes 167 after masking, so v >>> 4 = 10 gives 'A' and v & 0x0F = 7 gives
    * '7'.
    */
   public static void logHexBytes(byte[] bytes){
      char[] hexChars = new char[bytes.length * 2];
      for ( int j = 0; j < bytes.length; j++ ) {
         // Masking with 0xFF undoes sign extension, so negative bytes map to 128..255 and both
         // nibble indexes stay within 0..15.
         int v = bytes[j] & 0xFF;
         hexChars[j * 2] = HEX_CHARS[v >>> 4];
         hexChars[j * 2 + 1] = HEX_CHARS[v & 0x0F];
      }
      Logger.i(Logger.LOG_PREFETCH, new String(hexChars));
   }

   /**
    * Downloads url and stores it in cache.
    * Network and other IO errors are logged and -1 is returned.
    *
    * @return Total size of downloaded content, or -1 if nothing was written
    */
   public long fetchFromNetworkToUpdateCache(String cacheUrl,
                                             Downloader downloaderCallback,
                                             RangeSection range,
                                             int cacheIndex,
                                             long itemVersionFromCatalog,
                                             long currentPolicyVersion,
                                             Integer expectedCrc,
                                             RangeSection crcRangeBytes,
                                             String crcRegex,
                                             String crcRegexEncoding,
                                             int expectedSizeHint) throws DiskCache.CacheWriteException, VcdiffException {
      // Stays -1 unless writeToCache runs, so error statuses and caught exceptions both report -1.
      long fileSize = -1;
      Logger.d("Fetch: fetchFromNetworkToUpdateCache for", cacheUrl, ",range",
               range == null ? "whole" : "(" + range.start + "," + range.end + ")");
      try {
         // The Downloader performs the request; its AsyncResult carries the live item version,
         // which is the one stored with the cache write, while the catalog version is only logged.
         AsyncResult<CachedStreamResponse> webStreamResponse = downloaderCallback.fetch(range);
         CachedStreamResponse contents = webStreamResponse.value;
         long liveItemVersion = webStreamResponse.version;
         int responseCode = contents.getResponseCode();
         // Only codes below 300 are written, which includes 206 for a ranged download.
         if (responseCode < 300) {
            Logger.d("Writing out item", cacheUrl, "catalog version:", itemVersionFromCatalog, "live version:",
                     liveItemVersion);
            // writeToCache consumes the response stream and receives the range, versions, CRC
            // expectations and size hint; its returned size becomes this method's result.
            fileSize = cacheStore.writeToCache(cacheUrl,
                                               cacheIndex,
                                               contents.stream,
                                               contents.response,
                                               range,
                                               liveItemVersion,
                                               currentPolicyVersion,
                                               expectedCrc,
                                               crcRangeBytes,
                                               crcRegex,
                                               crcRegexEncoding,
                                               expectedSizeHint);
            boolean copyCacheToSeparateFiles = false;
            if (copyCacheToSeparateFiles) {
               copyCacheToFiles(cacheUrl, cacheIndex);
            }
         }
         else {
            Logger.i(Logger.LOG_FETCH, "Error", responseCode, "when fetched from network", cacheUrl);
         }
      }
      catch (InterruptedIOException
         | SocketException
         | ServiceMapManager.ServiceLookupException
         | InvalidUrlException e) {
         // Expected network failures are logged as warnings and any other IOException as an error
         // below; both leave fileSize at -1.
         Logger.w(Logger.LOG_FETCH, e, "During fetchFromNetworkToUpdateCache, unable to fetch data due to normal network-related exception, for URL:", cacheUrl);
      }
      catch (IOException e) {
         Logger.e(e, "During fetchFromNetworkToUpdateCache, unable to fetch data for URL due to non-network IOException:", cacheUrl);
      }
      return fileSize;
   }

   /**
    * Plain GET with no cache involvement, used whenever the gate is disabled.
    */
   @NonNull
   public CachedStreamResponse fetchFromNetwork(String url, Map<String,String> headers) throws IOException {
      return httpClient.httpGetStream(url, headers, 40000, 40000);
   }

   /**
    * Sends the request through the caching combiner while DisableableGate is enabled, otherwise
    * straight to the network. If the combiner throws, the gate is checked again: if it has been
    * disabled meanwhile the request is retried as a plain GET, and if it is still enabled the
    * original throwable is rethrown.
    */
   @Nullable
   public CachedStreamResponse fetchStreamPerActivator(String url,
                                                       Map<String,String> headers,
                                                       CacheMode cacheMode,
                                                       boolean downloadForTornetroCache,
                                                       ByteCountListener countListener) throws IOException {
      boolean active = DisableableGate.isEnabled();
      Logger.d("Fetch: fetchStreamPerActivator for", url, " active:", active);
      if (active) {
         try {
            return fetchCombinedStream(url, headers, cacheMode, downloadForTornetroCache, countListener);
         } catch (Throwable t) {
            active = DisableableGate.isEnabled();
            if (active) {
               // Rethrowing a Throwable compiles here because Java's precise rethrow narrows t to
               // IOException and the unchecked types the try body can throw.
               throw t;
            }
            else {
               return fetchFromNetwork(url, headers);
            }
         }
      }
      else {
         return fetchFromNetwork(url, headers);
      }
   }

   /**
    * Serves a fresh cache entry's stream 0 with status 200 and its stored headers, passing false
    * as the from-cache argument unlike lookupCachedResponse; otherwise posts to the network.
    * Nothing from the POST response is written to cache here.
    */
   @Nullable
   public CachedStreamResponse fetchStreamPerActivatorByPost(String url, Map<String,String> headers) throws IOException {
      Logger.d("Fetch: fetchStreamPerActivatorByPost for", url);
      CachedResponse cacheEntry = cacheStore.getFreshEntry(url);
      if (cacheEntry != null) {
         Logger.i(Logger.LOG_CACHE | Logger.LOG_USER_ACTIVITY, "HIT - POST Item served from cache", url);
         HttpResponse httpResponse = new HttpResponse(HttpURLConnection.HTTP_OK, cacheEntry.getResponseHeaders(), 0);
         return new CachedStreamResponse(cacheEntry.openStream(0), httpResponse, false);
      }
      Logger.i(Logger.LOG_CACHE | Logger.LOG_USER_ACTIVITY, "MISS - POST Item served from network", url);
      // Building the URL may throw MalformedURLException, an IOException, which propagates to the
      // caller.
      return httpClient.postParamsForStream(new URL(url), headers, 40000, 40000, HttpUtil.CompressionMode.NONE);
   }

   /**
    * True only when the policy is in its push period and the response came from cache, so a
    * response from the network is never flagged.
    */
   private boolean shouldSkipStore(CachedStreamResponse webStreamResponse) {
      return policy.isInPushPeriod() && webStreamResponse.fromCache;
   }

   /**
    * Computes the do-not-store flag and passes it to provideHeaders; the read paths call this
    * before handing the response's headers on.
    */
   private void applyStorePolicy(CachedStreamResponse webStreamResponse) {
      boolean callerShouldNotStoreItem = shouldSkipStore(webStreamResponse);
      webStreamResponse.provideHeaders(callerShouldNotStoreItem);
   }


   /**
    * Fetches the url, preferring the cache, and marks whether the caller should store the item.
    */
   @NonNull
   public CachedStreamResponse fetchAndStore(String url, Map<String,String> headersIn, ByteCountListener countListener) throws IOException {
      // Uses CACHE_OTHERWISE_NETWORK without the Tornetro-cache download flag, so a 200 from the
      // network does not refresh cached metadata. The result is not null here, since
      // fetchCombinedStream returns null only for AT_LEAST_PARTIALLY_CACHED_ONLY and the plain GET
      // path is annotated non-null.
      CachedStreamResponse webStreamResponse = fetchStreamPerActivator(url, headersIn, CacheMode.CACHE_OTHERWISE_NETWORK, false, countListener);
      applyStorePolicy(webStreamResponse);
      return webStreamResponse;
   }

   /**
    * Fetches a feed and hands its bytes to the cache writer.
    * An {@link InvalidUrlException} is reported to the callback registry; other IOExceptions are thrown.
    */
   public void fetchFeedAndUpdateCache(String url, CacheMode cacheMode) throws IOException {
      try {
         CachedStreamResponse webStreamResponse = fetchStreamWithRange(url, null, null, cacheMode, false, null);
         if (webStreamResponse != null) {
            // The whole body is read into memory before the stream is closed; closing a combined
            // stream is what disconnects, closes the cache entry and saves refreshed metadata.
            byte[] response = IOUtils.toByteArray(webStreamResponse.stream);
            applyStorePolicy(webStreamResponse);
            webStreamResponse.stream.close();
            cacheWriter.handleFetchedBytes(url, response, webStreamResponse.headers, webStreamResponse.fromCache, true);
         }
         else {
            // Reached only in AT_LEAST_PARTIALLY_CACHED_ONLY mode when the cached item is not up
            // to date; the writer is still called, with null bytes and headers.
            cacheWriter.handleFetchedBytes(url, null, null, false, true);
         }
      } catch (InvalidUrlException e) {
         Logger.w(Logger.LOG_FETCH, e, "Error reading feed by host");
         // fetchCombinedStream wraps any IOException from its network request in
         // InvalidUrlException, so network failures are reported to the registry here instead of
         // propagating.
         CallbackRegistry.reportError(url, e);
      }
   }

   /**
    * Fetches the url and hands its bytes to the cache writer; if it was served from cache,
    * fetches it again from the network.
    * An {@link InvalidUrlException} is reported to the callback registry; other IOExceptions are thrown.
    */
   public void hitAndUpdateCache(String url) throws IOException {
      CachedStreamResponse webStreamResponse;
      try {
         // First pass prefers the cache; its bytes go to the writer together with the from-cache
         // flag.
         webStreamResponse = fetchStreamWithRange(url, null, null, CacheMode.CACHE_OTHERWISE_NETWORK, false, null);
         byte[] firstResponse = IOUtils.toByteArray(webStreamResponse.stream);
         applyStorePolicy(webStreamResponse);
         webStreamResponse.stream.close();
         Logger.i(Logger.LOG_FETCH, "hitAndUpdate:", "Hit from cache?", webStreamResponse.fromCache, "for URL:", url);
         cacheWriter.handleFetchedBytes(url, firstResponse, webStreamResponse.headers, webStreamResponse.fromCache, true);
      } catch (InvalidUrlException e) {
         Logger.w(Logger.LOG_FETCH, e, "hitAndUpdate problem for url: ", url);
         CallbackRegistry.reportError(url, e);
         //stop hitAndUpdate attempt
         return;
      }

      //served from cache: fetch again from the network
      if (webStreamResponse.fromCache) {
         try {
            // Second pass forces the network; provideHeaders(false) marks it storable regardless
            // of policy, and the writer receives false for both trailing flags.
            CachedStreamResponse secondaryResponseFromNetwork = fetchStreamWithRange(url, null, null, CacheMode.NETWORK_ONLY, false, null);
            byte[] secondResponse = IOUtils.toByteArray(secondaryResponseFromNetwork.stream);
            secondaryResponseFromNetwork.provideHeaders(false);
            secondaryResponseFromNetwork.stream.close();
            cacheWriter.handleFetchedBytes(url, secondResponse, secondaryResponseFromNetwork.headers, false, false);

         } catch (InvalidUrlException e) {
            Logger.w(Logger.LOG_FETCH, e, "hitAndUpdate problem in second fetch for url: ", url);
            CallbackRegistry.reportError(url, e);
         }
      }
   }

   /**
    * Pulls the etag and the date, last-modified and expires values (parsed by DateParser) from the
    * finalized headers and recomputes the do-not-store flag for the wrapper; a null response gives
    * null.
    */
   @Nullable
   private TornetroResponseStream toResponseStream(@Nullable CachedStreamResponse webStreamResponse) throws IOException {
      if (webStreamResponse != null) {
         Map<String, String> headers = webStreamResponse.headers;
         String etag = HttpUtil.getHeader(headers, "etag");
         long serverDate = DateParser.parseDate(HttpUtil.getHeader(headers, "date"));
         long lastModified = DateParser.parseDate(HttpUtil.getHeader(headers, "last-modified"));
         long expires = DateParser.parseDate(HttpUtil.getHeader(headers, "expires"));
         return new TornetroResponseStream(webStreamResponse.stream, webStreamResponse.getResponseCode(),
                                          webStreamResponse.headers, serverDate, lastModified, expires, etag, shouldSkipStore(webStreamResponse));
      }
      return null;
   }

   /**
    * Records the URL, then either serves only a complete fresh cache entry (CACHE_ONLY, where any
    * miss gives null) or goes through fetchStreamPerActivator with the store policy applied.
    */
   @Nullable
   public TornetroResponseStream fetchResponseStream(String url, Map<String, String> headers, CacheMode cacheMode) throws IOException {
      requestedUrls.add(url);
      CachedStreamResponse webStreamResponse;
      if (cacheMode == CacheMode.CACHE_ONLY) {
         // lookupCachedResponse already calls provideHeaders on a hit, so applyStorePolicy is only
         // needed on the other branch.
         webStreamResponse = getCachedStream(url);
      } else {
         webStreamResponse = fetchStreamPerActivator(url, headers, cacheMode, false, null);
         if (webStreamResponse != null) {
               applyStorePolicy(webStreamResponse);
         }
      }
      return toResponseStream(webStreamResponse);
   }

   /**
    * Like {@link #fetchResponseStream(String, java.util.Map, CacheMode)}, but fetches from the
    * network by POST via {@link #fetchStreamPerActivatorByPost(String, java.util.Map)}.
    */
   @Nullable
   public TornetroResponseStream fetchResponseStreamByPost(String url,
                                                          Map<String, String> headers,
                                                          CacheMode cacheMode) throws IOException {
      requestedUrls.add(url);
      CachedStreamResponse webStreamResponse;
      if (cacheMode == CacheMode.CACHE_ONLY) {
         webStreamResponse = getCachedStream(url);
      } else {
         // Every mode other than CACHE_ONLY takes the same POST path; the mode has no further
         // effect there.
         webStreamResponse = fetchStreamPerActivatorByPost(url, headers);
         if (webStreamResponse != null) {
            applyStorePolicy(webStreamResponse);
         }
      }
      return toResponseStream(webStreamResponse);
   }


   /**
    * Returns null both when no fresh entry exists and when a fresh entry is only partly stored. A
    * hit wraps the entry's default stream in a CountingInputStream with status 200 and finalized
    * headers, and carries the version of stream 0.
    */
   private AsyncResult<CachedStreamResponse> lookupCachedResponse(String url){
      CachedResponse cacheEntry = cacheStore.getFreshEntry(url);
      if (cacheEntry != null) {
         if (cacheStore.isComplete(cacheEntry)) {
            Logger.i(Logger.LOG_CACHE | Logger.LOG_USER_ACTIVITY, "HIT - Item served from cache", url);
            HttpResponse httpResponse = new HttpResponse(HttpURLConnection.HTTP_OK, cacheEntry.getResponseHeaders(), 0);
            CachedStreamResponse response = new CachedStreamResponse(new CountingInputStream(cacheEntry.openDefaultStream()), httpResponse, true);
            response.provideHeaders(shouldSkipStore(response));
            return new AsyncResult<>(response,  cacheEntry.getStreamVersion(0));
         }
         else {
            Logger.i(Logger.LOG_CACHE | Logger.LOG_USER_ACTIVITY, "MISS - Item is not fully cached", url);
         }
      }
      return null;
   }


   /**
    * Drops the version carried by the AsyncResult; a miss of either kind gives null.
    */
   public CachedStreamResponse getCachedStream(String url) {
      AsyncResult<CachedStreamResponse> response = lookupCachedResponse(url);
      return response == null? null : response.value;
   }

   /**
    * Merges the network response's headers into the cached entry's metadata; with no cache entry
    * there is nothing to refresh, and the resulting null skips the metadata update when the stream
    * closes.
    */
   private CacheMetadata buildUpdatedMetadata(ConnectionResponse networkResponse, CachedResponse cacheEntry)
      throws IOException {
      CacheMetadata updatedMetaData = null;
      if (cacheEntry != null) {
         HttpResponse httpResponse = networkResponse.response;
         updatedMetaData = cacheStore.refreshMetadata(httpResponse.getHeaders(), cacheEntry);
      }
      return updatedMetaData;
   }

   /**
    * Overwrites whatever range the caller asked for; the logged previous value is read from
    * content-range.
    */
   private void replaceRangeHeader(Map<String, String> headers, String nwRangeRequestValue) {
      Logger.d("Replacing Range request value from", headers.get("content-range"), "to", nwRangeRequestValue);
      headers.put("range", nwRangeRequestValue);
   }

   /**
    * Adds conditional headers built from the cached response headers only when validation is
    * required, then, independently, narrows the range to the bytes the playlist still needs from
    * the network. It runs after stripConditionalHeaders, so only these conditional headers reach
    * the server.
    */
   private void validateFreshness(String url, Map<String, String> headers, CachedResponse cacheEntry, FetchPlaylist fetchList, boolean validationRequired) {
      if (validationRequired) {
         Logger.d("Validating freshness of", url);
         HttpHeaders.addConditionalHeaders(headers, cacheEntry.getResponseHeaders(), fetchList.pendingCacheSegment != null, fetchList.segmentRangeHeader);
      }
      if (fetchList.segmentRangeHeader != null) {
         // Replace the original range request with bytes that are actually needed from the network.
         replaceRangeHeader(headers, fetchList.segmentRangeHeader);
      }
   }

   /**
    * Builds one stream from cached segments and at most one network segment: the FetchPlaylist
    * decides from the request headers, cache entry and freshness which parts are needed, the
    * network is asked only for missing bytes, and CombiningInputStream joins the parts. Returns
    * null only in AT_LEAST_PARTIALLY_CACHED_ONLY mode when the cached item is not up to date. The
    * caller owns the result and must close it to release the connection and cache entry.
    */
   @Nullable
   public CachedStreamResponse fetchCombinedStream(String url,
                                                   Map<String, String> requestHeaders,
                                                   CacheMode cacheMode,
                                                   boolean downloadForTornetroCache,
                                                   final ByteCountListener callback) throws IOException {
      // Slots for cache streams by segment index plus the network stream at index
      // CombiningInputStream.segmentCount; unused slots stay null.
      InputStream[] responses = {null, null, null};
      ConnectionResponse networkResponse = null;
      // Only these two modes read the cache; all other modes work with a null entry.
      boolean cacheAllowed = (cacheMode == CacheMode.CACHE_OTHERWISE_NETWORK) || (cacheMode == CacheMode.AT_LEAST_PARTIALLY_CACHED_ONLY);
      // Only NETWORK_ONLY_IGNORE_OS_CACHE asks the HTTP client to bypass its own cache.
      boolean avoidHttpCache = (cacheMode == CacheMode.NETWORK_ONLY_IGNORE_OS_CACHE);
      CachedResponse cacheEntry = cacheAllowed? cacheStore.getEntry(url) : null;
      boolean cacheItemFresh = cacheStore.checkUpToDate(cacheEntry);
      if (cacheMode == CacheMode.AT_LEAST_PARTIALLY_CACHED_ONLY) {
         if (!cacheItemFresh) {
            //Note: null return.
            return null;
         }
      }
      CacheMetadata updatedMetaData = null;
      Long policyVersion = policy.getPolicyVersion();
      //Remove caller's conditional headers; validation adds its own below if required.
      HttpHeaders.stripConditionalHeaders(requestHeaders);
      try {
         FetchPlaylist fetchList = fetchListProvider.get();
         // prepare works out which cache segments and which network range satisfy the request,
         // plus the response code and range header to report.
         fetchList.prepare(requestHeaders, cacheEntry, cacheItemFresh, policyVersion, timeSource.currentTimeMillis());

         boolean nwRequired = fetchList.isNetworkRequired();
         if (nwRequired) {
            try {
               //don't revalidate if we have a fresh cache entry
               boolean validationRequired = !cacheItemFresh && cacheEntry != null && fetchList.wholeFileRequested;
               validateFreshness(url, requestHeaders, cacheEntry, fetchList, validationRequired);
               // Any IOException in this block, including from the request itself, is rethrown
               // below as InvalidUrlException, which callers catch to report the failure.
               networkResponse = httpClient.httpGetCachedStream(url, requestHeaders, avoidHttpCache, 40000, 40000); //fetch from NW
               int responseCode = networkResponse.getResponseCode();
               switch (responseCode) {
                  // A 200 is reported to the playlist through updateNetworkSegment; cached
                  // metadata is refreshed from it only when downloadForTornetroCache is set.
                  case HttpURLConnection.HTTP_OK:
                     if (downloadForTornetroCache){
                        updatedMetaData = buildUpdatedMetadata(networkResponse, cacheEntry);
                     }
                     fetchList.updateNetworkSegment(responseCode != HttpURLConnection.HTTP_OK);
                     break;
                  // A 206 delivers the planned range, so the playlist is left as it is and only
                  // the metadata is refreshed.
                  case HttpURLConnection.HTTP_PARTIAL:
                     updatedMetaData = buildUpdatedMetadata(networkResponse, cacheEntry);
                     break;
                  // A 304 confirms the cached copy: metadata is refreshed from the validation
                  // headers, the playlist switches to the cache segment, and the connection is
                  // dropped since no body follows.
                  case HttpURLConnection.HTTP_NOT_MODIFIED:
                     updatedMetaData = buildUpdatedMetadata(networkResponse, cacheEntry);
                     fetchList.useCacheSegment();
                     //we don't expect to download anything, so disconnect
                     networkResponse.connection.disconnect();
                     break;
                  // Any other code, such as an error status, is reported to the playlist the same
                  // way as a non-200.
                  default:
                     fetchList.updateNetworkSegment(responseCode != HttpURLConnection.HTTP_OK);
                     break;
               }
            }
            catch (IOException e) {
               Logger.i(Logger.LOG_FETCH, "fetchCombinedStream: NW Exception, failed to download", url);
               throw new InvalidUrlException(e);
            }

            // Placed after the cache slots so the combiner finds the network part at a fixed
            // index.
            responses[CombiningInputStream.segmentCount] = networkResponse.stream;

            Logger.i(Logger.LOG_FETCH, "fetchCombinedStream: Getting IS from NW url", url, "response code:", networkResponse.getResponseCode());
         }
         // Opens each cache segment the playlist marks as used, at its own index.
         boolean[] cacheRequired = fetchList.getCacheStreamUsed();
         for (int i = 0; i < cacheRequired.length; i++) {
            if (cacheRequired[i]) {
               Logger.i(Logger.LOG_FETCH, "fetchCombinedStream: Getting IS from $", i, "url", url);
               responses[i] = cacheEntry.openStream(i);
            }
         }
         CombiningInputStream combinedInputStream = new CombiningInputStream(responses, fetchList);
         //get counting input stream from combined input stream;
         CountingInputStream combinedLoggingInputStream = new CountingInputStream(combinedInputStream);
         //stream serves from cache image if:
         //1. no network request was done
         //2. network request resulted with 304
         boolean isItemFromCache = !nwRequired || networkResponse.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED;
         // Headers come from the cache or the network as chosen by buildHttpResponse, with
         // content-length, content-range and status rewritten to describe the combined body.
         CachedStreamResponse response = new CachedStreamResponse(combinedLoggingInputStream, buildHttpResponse(cacheEntry, fetchList, networkResponse, isItemFromCache), isItemFromCache);

         // Captured as final for the listener below, which runs only when the caller closes the
         // stream.
         final HttpURLConnection finalConn = networkResponse == null ? null : networkResponse.connection;
         final CacheMetadata finalMetadata = updatedMetaData;
         final String finalUrl = url;
         // On close, disconnects, closes the cache entry, saves any refreshed metadata and then
         // forwards the byte count; reads are forwarded as they happen. Metadata is therefore
         // saved only once the caller closes the stream.
         combinedLoggingInputStream.addListener(new ByteCountListener() {
            @Override
            public void onStreamClosed(int size) {
               closeConnections(finalConn, cacheEntry);
               if (finalMetadata != null) {
                  cacheStore.updateMetadata(finalUrl, finalMetadata);
               }
               if (callback != null) {
                  callback.onStreamClosed(size);
               }
            }
   
            @Override
            public void onBytesRead(int size) {
               if (callback != null) {
                  callback.onBytesRead(size);
               }
            }
         });
         return response;
      }
      catch (Exception e){
         //any exceptions before the CountingInputStream is instantiated may
         //cause the loss of references to both the cacheEntry and the 
         //HttpURLConnection stream, so we close them here
         closeConnections(networkResponse == null ? null : networkResponse.connection, cacheEntry);
         // Precise rethrow keeps the declared type to IOException plus unchecked exceptions.
         throw e;
      }
   }

   /**
    * Failures are logged rather than thrown, so this can run from the close listener and from the
    * error path of fetchCombinedStream without hiding the original outcome.
    */
   private void closeConnections(HttpURLConnection finalConn, CachedResponse cacheEntry) {
      try {
         if(finalConn != null) {
            finalConn.disconnect();
         }
         if(cacheEntry != null) {
            cacheEntry.close();
         }
      }
      catch (Exception e)
      {
         Logger.e(e, "failed to close streams on combined input stream");
      }
   }

   /**
    * Uses the cached headers with the playlist's code when no request was made or the item counts
    * as cached. Otherwise it uses the network response, keeping the network code for errors,
    * redirects and a 200 that answers a planned 206, and replacing other success codes and 304
    * with the playlist's code. Example with a planned 206: network 206 gives 206, network 200
    * stays 200, network 404 stays 404.
    */
   private HttpResponse buildHttpResponse(CachedResponse cacheEntry, FetchPlaylist fetchList, ConnectionResponse networkResponse, boolean isItemFromCache) {
      HttpResponse httpResponse;
      if (networkResponse == null || (cacheEntry != null && isItemFromCache)) {
         int initialResponseCode = fetchList.responseCode;
         httpResponse = new HttpResponse(initialResponseCode, cacheEntry.getResponseHeaders(), 0);
      }
      else {
         int initialResponseCode = fetchList.responseCode;
         int responseCode = networkResponse.getResponseCode();
         if (responseCode == HttpURLConnection.HTTP_OK && initialResponseCode == HttpURLConnection.HTTP_PARTIAL) {
            Logger.d("HttpFetcher: response code changed from", initialResponseCode, "to", responseCode);
         }
         else if (responseCode < HttpURLConnection.HTTP_MULT_CHOICE || responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
            responseCode = initialResponseCode;
         }
         networkResponse.updateResponseCode(responseCode);
         httpResponse = networkResponse.response;
      }

      //fix response headers; update content length and return code.
      fixResponseHeaders(httpResponse, fetchList, httpResponse.getFileSize());
      return httpResponse;
   }

   /**
    * Stores the status line under the x-tornetro-code header, replacing any earlier value.
    */
   private void setResponseCodeHeader(Map<String, List<String>> headers, String statusCodeLine) {
      List<String> valuesResponseCode = new ArrayList<>();
      valuesResponseCode.add(statusCodeLine);
      headers.put("x-tornetro-code", valuesResponseCode);
   }

   /**
    * For a 206 plan that uses any cache segment, rewrites content-range as start-end/total and
    * content-length as the served span; for example, a range starting at 100 with end -1 and a
    * 1000-byte file gives bytes 100-999/1000 and length 900. A 206 served only from the network
    * keeps the server's headers. Any other plan code drops content-range and sets content-length
    * to the full size with a 200 status line.
    */
   private void fixResponseHeaders(HttpResponse httpResponse, FetchPlaylist fetchList, long fileSize) {
      Map<String, List<String>> headers = httpResponse.getHeaders();
      if (fetchList.responseCode == HttpURLConnection.HTTP_PARTIAL) {
         boolean[] cacheSectionRequired = fetchList.getCacheStreamUsed();
         boolean cacheRequired = false;
         for (boolean required : cacheSectionRequired) {
            cacheRequired |= required;
         }
         if (cacheRequired) {
            RangeSection httpRange = HttpHeaders.parseRangeHeader(fetchList.rangeHeader);
            long start = httpRange.start;
            if (fileSize <= 0) {
               Logger.e("HttpFetcher: Cannot determine content length. Not in cache, not obtained from network connection");
               fileSize = start + 1024;
            }
            long end = httpRange.end != -1 ? httpRange.end : fileSize - 1;
            //Update content-range to disclose the full length
            String headerVal = "bytes " + start + "-" + end + "/" + fileSize;
            List<String> values = new ArrayList<>();
            values.add(headerVal);
            headers.put("content-range", values);
            setResponseCodeHeader(headers, "HTTP/1.1 206 Partial Content");
            //Update content-length to reflect the content we're serving.
            httpResponse.updateField("content-length", (int) (end - start + 1));
         }
      }
      else {
         headers.remove("content-range");
         headers.remove("content-length");
         List<String> size = new ArrayList<>();
         size.add(String.valueOf(fileSize));
         headers.put("content-length", size);
         setResponseCodeHeader(headers, "HTTP/1.1 200 OK");
      }
   }

   //Copies a cache entry and its metadata to files on external storage.
   private void copyCacheToFiles(String url, int cacheIndex) {
      FileOutputStream out;
      try {
         CachedResponse cacheEntry = cacheStore.openEntry(url, false);
         if (cacheEntry != null) {
            try {
               // Copies go to a lruCopy directory on external storage; mkdir's result is ignored,
               // so an existing directory is accepted.
               final File dir = new File(Environment.getExternalStorageDirectory() + "/lruCopy/");
               dir.mkdir();
               String filename = url.replaceAll("http://", "").replaceAll(".examplesports", "").replaceAll("examplenews", "").replaceAll(".co.il", "");
               // The content file name is the URL with its scheme and some host fragments removed,
               // URL-encoded, followed by the stream index.
               out = new FileOutputStream(new File(dir, URLEncoder.encode(filename, "UTF-8") + "_" + cacheIndex));
               int count;
               byte[] buffer = new byte[1024];
               try {
                  while ((count = cacheEntry.openStream(cacheIndex).read(buffer)) != -1) {
                     out.write(buffer, 0, count);
                  }
                  out.flush();
               }
               finally {
                  out.close();
               }

               final int METADATA_IDX = 2;
               // Metadata goes to a second file named from the full encoded URL with suffix 2,
               // holding the metadata's toString text.
               out = new FileOutputStream(new File(dir, URLEncoder.encode(url, "UTF-8") + "_" + METADATA_IDX));
               try {
                  ByteArrayInputStream metaStream = new ByteArrayInputStream(cacheEntry.getMetadata().toString().getBytes());
                  while ((count = metaStream.read(buffer)) != -1) {
                     out.write(buffer, 0, count);
                  }
                  out.flush();
               }
               finally {
                  out.close();
               }
            }
            finally {
               // The entry is closed even when writing fails; IOExceptions are only logged.
               cacheEntry.close();
            }
         }

      }
      catch (IOException e) {
         Logger.e(e);
      }

   }

   /**
    * Performs one network request for the given range (null for the whole resource, as the anchor
    * fetch passes) and returns the response together with the live item version.
    */
   public static interface Downloader {
      AsyncResult<CachedStreamResponse> fetch(RangeSection range)
         throws IOException, ServiceMapManager.ServiceLookupException, VcdiffException;
   }
}
