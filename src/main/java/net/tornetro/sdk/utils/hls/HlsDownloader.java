package net.tornetro.sdk.utils.hls;

import android.support.v4.util.ArrayMap;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

import net.tornetro.sdk.cache.disk.DiskCache;
import net.tornetro.sdk.cache.CacheManager;
import net.tornetro.sdk.cache.HlsEntryModifier;
import net.tornetro.sdk.cache.stream.CachedResponse;
import net.tornetro.sdk.config.patch.vcdiff.error.VcdiffException;
import net.tornetro.sdk.fetch.CacheMode;
import net.tornetro.sdk.fetch.ResourceFetcher;
import net.tornetro.sdk.prefetching.CatalogItem;
import net.tornetro.sdk.prefetching.PrefetchCatalog;
import net.tornetro.sdk.prefetching.Prefetcher;
import net.tornetro.sdk.utils.ByteCountListener;
import net.tornetro.sdk.utils.CachedStreamResponse;
import net.tornetro.sdk.utils.Logger;
import net.tornetro.sdk.utils.RangeSection;
import net.tornetro.utils.AsyncResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pre-caching is composed of two steps:
 * 1. download index files (the master file and its children)
 * 2. then parse each child index file and fetch a set of its segments.
 * <p>For each item in the master, a separate child index file contains a sequence of video segment urls. A set of those
 * segments (usually 2 or 4) are downloaded. Each element may belong to a different byte-range in the file
 * but some HLS servers may use individual files.
 */
public class HlsDownloader {

    /**
     * Matches plain http links only. The lazy group stops at the first ".m3u8", so each match is
     * the shortest link ending there.
     */
    private static final Pattern m3u8LinkPattern = Pattern.compile("(http:\\/\\/(.*?)\\.m3u8)");
    /**
     * Set as a side effect of getSegmentUrl and read by the caller right after it. Null when no
     * #EXT-X-BYTERANGE came before the chosen segment line.
     */
    private RangeSection byteRange;
    private Map<String, String> bandwidthUrls;
    /**
     * Overwritten by every cache read, so downloadUrlToCache gets the stream version of whichever
     * entry was read last.
     */
    private long entrySize;
    @Inject
    CacheManager cache;
    @Inject
    ResourceFetcher fetcher;
    @Inject
    PrefetchCatalog catalog;
    @Inject
    HlsEntryModifier entryModifier;

    @Inject
    public HlsDownloader() {
    }

    /**
     * Only these two hard-coded URL prefixes count as HLS sources. For any other item,
     * downloadHlsItem does nothing and returns true.
     */
    public static boolean isKnownHlsSource(CatalogItem item) {
        boolean isUsaTodayVideo = item.url.startsWith("http://c.brightcove.com/services/mobile/streaming/index/master.m3u8");
        boolean isSport5Video = item.url.startsWith("http://player.video-publisher.example/HDS/HTMLPlayer.aspx");
        return isUsaTodayVideo || isSport5Video;
    }

    public boolean downloadHlsItem(CatalogItem item, ByteCountListener increaseCountOnRead,
                                   long currentPolicyVersion, Prefetcher.HlsMonitor hlsDownloadMonitor,
                                   Map<String, CachedStreamResponse> downloadsInProgress,
                                   AtomicLong allItemsTotalSize)
            throws VcdiffException {

        boolean allDownloadedSuccessfully = true;
        if (isKnownHlsSource(item)) {
            //only known HLS sources are handled
            bandwidthUrls = new ArrayMap<>();
            String masterM3u8file = getMasterIndexFile(item.url);
            // Deletes the item's own entry when no usable master is found, but processing still
            // continues below if a link was found.
            if (masterM3u8file == null || !entryModifier.isIndexFile(masterM3u8file)) {
                try {
                    cache.deleteEntry(item.url);
                    Logger.d("HLS: removing", item.url, "since it does not contain an index file");
                } catch (IOException e) {
                    Logger.e(e, "Failed to remove", item.url, "from cache");
                }
            }
            if (masterM3u8file != null) {
                try {
                    // The &= keeps a single failure sticky while the remaining URLs are still
                    // attempted.
                    allDownloadedSuccessfully &= downloadUrlToCache(masterM3u8file, item,
                            increaseCountOnRead, null, currentPolicyVersion, null,
                            hlsDownloadMonitor, downloadsInProgress, allItemsTotalSize);
                    Logger.d("HLS: fetched master index file", masterM3u8file);
                    // Relative child and segment lines are resolved against the master's
                    // directory, not the child's.
                    String urlAbsolutePrefix = getUrlPrefix(masterM3u8file);

                    //extract the list of wanted video sizes (bandwidth rates) from the master
                    extractBandwidthRates(masterM3u8file);

                    JSONObject metadata = buildSegmentMetadata(item, masterM3u8file);
                    JSONArray keys = metadata.names();
                    if (keys != null) {
                        for (int i = 0; i < keys.length(); i++) {
                            String childUrl = keys.getString(i);
                            allDownloadedSuccessfully &= downloadUrlToCache(childUrl, item,
                                    increaseCountOnRead, null, currentPolicyVersion, null,
                                    hlsDownloadMonitor, downloadsInProgress, allItemsTotalSize);
                            // The child is read back from the cache. If it was not cached (for
                            // example, because the network was not allowed), the result is null.
                            String childBuffer = readCachedBuffer(childUrl);
                            if (childBuffer == null || isLiveStream(childBuffer)) {
                                // Deletes every child listed in the metadata, including ones not
                                // yet reached in this loop.
                                removeCachedChildren(keys);
                                // A live stream returns true because it is skipped on purpose. A
                                // missing child returns false.
                                return (childBuffer != null);
                            }

                            //the value of childUrl in metadata gives the segment numbers we need to download from this bit rate rendition
                            JSONArray segmentIndex = metadata.optJSONArray(childUrl);
                            if (segmentIndex != null) {
                                for (int segmentIdx = 0; segmentIdx < segmentIndex.length(); segmentIdx++) {
                                    int segmentIndexNum = segmentIndex.getInt(segmentIdx);
                                    // Must run before the log and download below, because it sets
                                    // byteRange for this segment.
                                    String segmentUrl = getSegmentUrl(childBuffer, segmentIndexNum, urlAbsolutePrefix);
                                    Logger.d("HLS: handling",
                                            childUrl.substring(childUrl.lastIndexOf("/") + 1),
                                            "segment", segmentIndexNum,
                                            byteRange != null ? "range " + byteRange.start + "," + byteRange.end : "",
                                            "url", segmentUrl);
                                    if (segmentUrl != null) {
                                        allDownloadedSuccessfully &= downloadUrlToCache(segmentUrl, item,
                                                increaseCountOnRead, byteRange, currentPolicyVersion, null,
                                                hlsDownloadMonitor, downloadsInProgress, allItemsTotalSize);
                                    }
                                }
                            }
                        }
                    }
                } catch (DiskCache.CacheWriteException e) {
                    //normal if the entry is already open for write by another thread
                    Logger.e(e,"During fetchFromNetworkToUpdateCache, cache write failed for", masterM3u8file," or its children (maybe already open for write by another thread?)");
                } catch (JSONException e) {
                    // A malformed segment index or metadata key ends the whole item as a failure.
                    Logger.e(e);
                    allDownloadedSuccessfully = false;
                } catch (IOException e) {
                    // Only removeCachedChildren throws IOException inside this block.
                    Logger.e(e, "HLS: Removal of child index files failed");
                    allDownloadedSuccessfully = false;
                }
            }
        }
        return allDownloadedSuccessfully;
    }

    private boolean downloadUrlToCache(String url, CatalogItem item,
                                       ByteCountListener increaseCountOnRead, RangeSection range,
                                       long currentPolicyVersion, Integer expectedHash, Prefetcher.HlsMonitor hlsDownloadMonitor,
                                       Map<String, CachedStreamResponse> downloadsInProgress, AtomicLong allItemsTotalSize) throws DiskCache.CacheWriteException, VcdiffException {
        // The network is used only for large items during the current prefetch iteration.
        // Otherwise only already-cached entries can succeed.
        boolean allowNW = catalog.isLargeItem(item) && hlsDownloadMonitor.isIterationCurrent();
        // The per-URL item inherits the parent's publisher, hashing and refresh settings, but has
        // its own URL and expected hash.
        CatalogItem hlsItem = new CatalogItem(url, item.publisherId, item.likelihood, null, item.loadedAt,
                item.version, item.videoAttributes, null, null,
                expectedHash, item.hashRegex, item.hashRange,
                item.hashRegexEncoding, item.refreshRateInSec, null, null);
        final String hlsUrl = hlsItem.url;
        boolean[] partsUpToDate = cache.refreshItemParts(hlsItem, currentPolicyVersion);
        // Every part must be up to date for the entry to count as fresh.
        boolean isUpToDate = CacheManager.allUpToDate(partsUpToDate);
        if (!isUpToDate && allowNW) {
            //we fetch the items and insert them
            ResourceFetcher.Downloader networkDownloaderCallback = new ResourceFetcher.Downloader() {
                @Override
                public AsyncResult<CachedStreamResponse> fetch(RangeSection range) throws IOException {
                    CachedStreamResponse webStreamResponse = fetcher.fetchStreamWithRange(hlsUrl, range, hlsItem.requestHeaders,
                            CacheMode.NETWORK_ONLY, true, increaseCountOnRead);
                    // Records the in-flight response so it is visible while streaming. It is
                    // removed once fetchFromNetworkToUpdateCache returns.
                    downloadsInProgress.put(hlsUrl, webStreamResponse);
                    return new AsyncResult<>(webStreamResponse, entrySize);
                }
            };
            // A return value of -1 means the download failed.
            Long bytesDownloaded = fetcher.fetchFromNetworkToUpdateCache(hlsUrl, networkDownloaderCallback, range,
                    0, entrySize, currentPolicyVersion, null, item.hashRange,
                    item.hashRegex, item.hashRegexEncoding, 50000);
            downloadsInProgress.remove(hlsUrl);
            // The cached size is added before the result is checked, so partial entries are
            // counted too.
            allItemsTotalSize.addAndGet(cache.getSize(hlsUrl));
            if (bytesDownloaded != -1) {
                hlsDownloadMonitor.onUrlDownloaded(hlsUrl);
                Logger.i(Logger.LOG_DATA_USAGE, "HLS downloaded", hlsUrl, bytesDownloaded, 5, System.currentTimeMillis());
            } else {
                return false;
            }
        }
        // A fresh entry succeeds without the network. A stale one fails only when the network was
        // not allowed. A successful download also reaches the bookkeeping below.
        if (!isUpToDate && !allowNW) {
            return false;
        } else {
            //reflect the url in the catalog's bookkeeping
            catalog.addAdditionalUrl(hlsUrl);
            return true;
        }
    }

    //the master index file may be indicated as a child link or may be checked for based on master's url
    private String getMasterIndexFile(String url) {
        //special case if url is a known master m3u8 link
        if (url.startsWith("http://c.brightcove.com/services/mobile/streaming/index/master.m3u8")) {
            // This prefix is itself the master index, so no cached page is scanned.
            return url;
        }
        String cacheBuffer = readCachedBuffer(url);
        if (cacheBuffer == null) return null;

        // look for the link to the m3u8 index file, and encode spaces
        Matcher matcher = m3u8LinkPattern.matcher(cacheBuffer);
        if (matcher.find()) {
            Logger.d("HLS found: index file", matcher.group(1).replace(" ", "%20"));
            // Only spaces are percent-encoded. Other characters are returned as they appear.
            return matcher.group(1).replace(" ", "%20");
        }
        return null;
    }

    //checks that the line from the index file looks just about OK
    private boolean isInvalidIndexLine(String line) {
        // Any line without a dot, including blank lines, is treated as invalid and skipped.
        if (!line.contains(".")) {
            Logger.w(Logger.LOG_PREFETCH, "Problem in index file. Found line: ", line);
            return true;
        }
        return false;
    }

    private void extractBandwidthRates(String masterM3u8file) {
        CachedResponse openEntry = cache.openEntry(masterM3u8file, false);
        if (openEntry == null) return;
        try {
            entrySize = openEntry.getStreamVersion(0);
            BufferedReader reader = new BufferedReader(new InputStreamReader(openEntry.openStream(0)));
            String line;
            String urlAbsolutePrefix = getUrlPrefix(masterM3u8file);
            //keeps the last url found when a rate has no url line of its own
            String url = null;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("#EXT")) {
                    //found one of the stream info lines- e.g. "#EXT-X-STREAM-INF:BANDWIDTH=200000,PROGRAM-ID=1,RESOLUTION=480x272\n"
                    String bandwidth = null;
                    // The key keeps the "BANDWIDTH=" prefix and stops at the first comma.
                    // "#EXT-X-STREAM-INF:BANDWIDTH=200000,PROGRAM-ID=1" gives "BANDWIDTH=200000".
                    int rateStart = line.indexOf("BANDWIDTH=");
                    if (rateStart > 0) {
                        String rateString = line.substring(rateStart);
                        int rateEnd = rateString.indexOf(",");
                        if (rateEnd > 0)
                            rateString = rateString.substring(0, rateEnd);
                        bandwidth = rateString;

                        //next line will include the subordinate index url.
                        while ((line = reader.readLine()) != null) {
                            //ignore lines starting with '#'
                            if (line.startsWith("#")) continue;
                            if (isInvalidIndexLine(line)) continue;

                            //may include "http://" in the file, or may be relative to the master index file's path
                            int httpIndex = line.lastIndexOf("http");
                            if (httpIndex < 0)
                                url = urlAbsolutePrefix + line;
                            else
                                url = line.substring(httpIndex);
                            break;
                        }
                        // If no URL line follows, the previous URL (or null) is stored. A repeated
                        // bandwidth string replaces the earlier entry.
                        bandwidthUrls.put(bandwidth, url);
                    }
                }
            }
        } catch (IOException e) {
            Logger.w(Logger.LOG_PREFETCH, e, "HLS: extractRequiredRatesFromIndexFile failed");
        } finally {
            openEntry.close();
        }
    }

    private String readCachedBuffer(String url) {
        String bufferString;

        CachedResponse openEntry = cache.openEntry(url, false);
        if (openEntry == null) return null;
        try {
            // Loads the whole entry into memory and decodes it with the platform default charset.
            StringWriter writer = new StringWriter(1024);
            try {
                entrySize = openEntry.getStreamVersion(0);
                InputStreamReader reader = new InputStreamReader(openEntry.openStream(0));
                try {
                    char[] buffer = new char[1024];
                    int numRead;

                    while ((numRead = reader.read(buffer)) != -1) {
                        writer.write(buffer, 0, numRead);
                    }
                } finally {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        Logger.e(e);
                    }
                }

                bufferString = writer.toString();
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            Logger.w(Logger.LOG_PREFETCH, e, "HLS: getBufferFromCache failed");
            return null;
        } finally {
            openEntry.close();
        }
        return bufferString;
    }

    private String getUrlPrefix(String masterM3u8file) {
        return masterM3u8file.substring(0, masterM3u8file.lastIndexOf("/") + 1);
    }

    private boolean isFirstSequenceNumber(int startingSequenceNum) {
        // A media sequence starting at 0 or 1 is treated as video on demand. Any other start is
        // treated as live.
        return startingSequenceNum == 0 || startingSequenceNum == 1;
    }

    /*Returns a single Url line found in the index file
     *Assumes that line behaves like the examples below - either explicit url (http) or relative to the master index file's path
     *
     * Note: If a preceding line contains #EXT-X-BYTERANGE then byteRange is assigned
     *
     #EXT-X-MEDIA-SEQUENCE:2668930645
     #EXT-X-TARGETDURATION:10
     #EXTINF:10,
     #EXT-X-BYTERANGE:377144@2009908
     output-audio-main-1426204863-1759064772-whatevs.ts
     #EXT-X-BYTERANGE:520960@2323888
     output-video-799kbs-1426204863-1759064772-whatevs.ts
     #EXT-X-BYTERANGE:4196100
     output-video-1799kbs-1426204863-1759064772-whatevs.ts
     #EXTINF:10,
     #EXT-X-BYTERANGE:448292@1345632
     output-audio-main-1426204863-1759063752-whatevs.ts
     #EXT-X-BYTERANGE:687904@1661152
     output-video-1950kbs-1426204863-1759063752-whatevs.ts
     #EXT-X-BYTERANGE:3708680
     output-video-799kbs-1426204863-1759063752-whatevs.ts
     #EXTINF:10,
     */

    //third example above. Note #EXT-X-BYTERANGE:4196100 - due to byte range inheritance the offset is set to endOfPrevious

    private String getSegmentUrl(String buffer, int entryNum, String urlAbsolutePrefix) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(buffer.getBytes())));
        // Counts only non-comment, valid lines, so entryNum 0 selects the first URL line.
        int count = entryNum;
        long nextStart = 0;
        // Reset so a range from an earlier call never leaks into this result.
        byteRange = null;
        String line;

        try {
            while ((line = reader.readLine()) != null) {
                if (!line.startsWith("#")) {
                    if (isInvalidIndexLine(line)) continue;
                    if (count == 0) {
                        //may include "http://" in the file, or may be relative to the master index file's path
                        int httpIndex = line.lastIndexOf("http");
                        if (httpIndex < 0)
                            return urlAbsolutePrefix + line;
                        else
                            return line.substring(httpIndex);
                    }
                    // A range belongs only to the URL line right after it. The offset chain in
                    // nextStart continues across lines.
                    byteRange = null;
                    count--;
                } else {
                    //number at the end of this line reflects the minimum sequence number (the number linked to the top entry of the index)
                    if (line.startsWith("#EXT-X-MEDIA-SEQUENCE")) {
                        // The tag length plus one skips the colon. A non-0/1 start returns null
                        // for every entry.
                        int startingSequenceNum = Integer.parseInt(line.substring("#EXT-X-MEDIA-SEQUENCE".length() + 1));
                        if (!isFirstSequenceNumber(startingSequenceNum))
                            return null;
                    }
                    //number after the @ symbol is the offset if present, otherwise the range follows the previous one
                    if (line.startsWith("#EXT-X-BYTERANGE")) {
                        byteRange = parseByteRange(line, nextStart);
                        // Lets a later BYTERANGE without "@" continue where this one ended.
                        // "377144@2009908" gives 2009908..2387051, so the next range starts at
                        // 2387052.
                        nextStart = (byteRange == null) ? 0 : byteRange.end + 1;
                    }

                }
            }
        } catch (Exception e) {
            Logger.w(Logger.LOG_PREFETCH, e, "HLS: getSegmentUrl");
            return null;
        }
        return null;
    }

    //Seek the given delimiters within the line, and determine the range start and end.
    //endingDelimiter not necessarily serving as a real delimiter (cases with no '@' that sets the starting offset)
    private RangeSection parseByteRange(String line, long previousOffset) {
        final String startingDelimiter = ":", endingDelimiter = "@";
        int start = line.indexOf(startingDelimiter),
                end = line.indexOf(endingDelimiter);
        // Without "@", the offset is previousOffset. "#EXT-X-BYTERANGE:4196100" with offset 0
        // gives 0..4196099.
        if (start > 0 && start < line.length()) {
            long length, offset;
            if (end > 0) {
                length = Long.parseLong(line.substring(start + 1, end));
            } else {
                length = Long.parseLong(line.substring(start + 1));
            }
            if (end > 0 && end < line.length()) {
                offset = Long.parseLong(line.substring(end + 1));
            } else {
                offset = previousOffset;
            }
            //the range end is inclusive
            return new RangeSection(offset, offset + length - 1);
        }
        return null;
    }

    private JSONObject buildSegmentMetadata(CatalogItem item, String masterM3u8file) {
        // Used as-is. Keys are child index URLs, and values are arrays of segment indices.
        if (item.videoAttributes != null) {
            return item.videoAttributes;
        } else {
            //we assign default values for known sources
            JSONArray array = new JSONArray();
            int numOfSegments;
            // URLs containing this fragment get segments [0,1]. All others get [0,1,2,3].
            if (masterM3u8file.contains("akamaihd")) {
                numOfSegments = 2;
            } else {
                numOfSegments = 4;
            }
            for (int i = 0; i < numOfSegments; i++) {
                array.put(i);
            }
            //each child index url gets the same list of segment numbers
            JSONObject metadata = new JSONObject();
            try {
                // The same array instance is shared by every child URL.
                for (String url : bandwidthUrls.values()) {
                    metadata.put(url, array);
                }
            } catch (JSONException e) {
                Logger.e(e);
            }
            return metadata;
        }
    }

    //a media sequence that does not start at '0' or '1' indicates live streaming
    private boolean isLiveStream(String buffer) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(buffer.getBytes())));
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("#EXT-X-MEDIA-SEQUENCE")) {
                    // Only the first matching tag can end the scan early. A 0 or 1 start keeps
                    // reading to the end.
                    int firstUrlSequenceNumber = Integer.parseInt(line.substring("#EXT-X-MEDIA-SEQUENCE".length() + 1));
                    if (!isFirstSequenceNumber(firstUrlSequenceNumber)) {
                        Logger.d("HLS: Live streaming detected. Exiting its pre-fetch");
                        return true;
                    }

                }
            }
        } catch (IOException e) {
            Logger.w(Logger.LOG_PREFETCH, "HLS: test of isLiveStreaming failed");
        }
        return false;

    }

    /**
     * Stops at the first deletion that throws, leaving later children cached.
     */
    private void removeCachedChildren(JSONArray keys) throws JSONException, IOException {
        for (int i = 0; i < keys.length(); i++) {
            String childUrl = keys.getString(i);
            cache.deleteEntry(childUrl);
        }
    }
}
