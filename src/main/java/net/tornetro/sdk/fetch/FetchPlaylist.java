/*
 * Plans how one response body is assembled from cached byte ranges and network requests, as an
 * ordered list of Segment2 pieces, each naming a source stream, a byte window and, for network
 * pieces, a Range header. prepare resets the state, parses the request's Range header, resolves a
 * suffix range against the cached file size, then buildSegments walks the cached ranges. When the
 * cache is stale, a network piece is planned and the cache piece kept aside; updateNetworkSegment
 * or useCacheSegment later replace the list with one or the other.
 */
package net.tornetro.sdk.fetch;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import net.tornetro.sdk.cache.disk.DiskCache;
import net.tornetro.sdk.cache.stream.CachedResponse;
import net.tornetro.sdk.utils.CombiningInputStream;
import net.tornetro.sdk.utils.HttpHeaders;
import net.tornetro.sdk.utils.HttpUtil;
import net.tornetro.sdk.utils.Logger;
import net.tornetro.sdk.utils.RangeSection;

public class FetchPlaylist
{
    public List<Segment2> segments = null;
    String rangeHeader;
    public int responseCode;
    private boolean networkRequired;
    /**
     * One flag per disk-cache stream, set when a planned segment reads that stream; prepare clears
     * them through reset.
     */
    private final boolean[] cacheStreamUsed = new boolean[DiskCache.getStreamCount()];
    /**
     * First non-null headerValue of any Segment2 built since the last reset, set by the Segment2
     * constructor.
     */
    public String segmentRangeHeader;
    RangeSection httpRange = null;
    /**
     * Cache segment held back while a stale cached copy is validated over the network;
     * useCacheSegment swaps it in.
     */
    Segment2 pendingCacheSegment = null;
    /**
     * True when no Range header was given, and also set by the stale FULLY_CONTAINED case in
     * buildSegments.
     */
    public boolean wholeFileRequested = false;
    
    /**
     * Must run before segments or updateNetworkSegment is used, since reset leaves segments null
     * and only this call fills it.
     */
    public void prepare(Map<String, String> headers, CachedResponse cacheEntry, boolean cacheItemFresh, Long policyVersion, long now)
    {
        reset();
        this.rangeHeader = HttpUtil.getHeader(headers, "range");
        this.httpRange = HttpHeaders.parseRangeHeader(this.rangeHeader);

        RangeSection[] cacheRange;
        if (cacheEntry == null)
        {
            cacheRange = null;
        }
        else
        {
            cacheRange = cacheEntry.computeRanges(policyVersion, now);
            // A start of -2 marks a suffix range whose end holds a byte count; with a 1000-byte
            // cached file and end 300 it becomes start 700, end 1000. If the file is shorter than
            // the count, start stays -2 and buildSegments sends the whole request to the network.
            if ((this.httpRange != null) && (this.httpRange.start == -2L)) {
                long fileSize = cacheEntry.getFileSize();
                if (fileSize >= this.httpRange.end) {
                    this.httpRange.start = (fileSize - this.httpRange.end);
                    this.httpRange.end = fileSize;
                }
            }
        }
        this.segments = buildSegments(httpRange, cacheRange, cacheItemFresh);
        if (this.httpRange == null) {
            this.responseCode = 200;
        } else {
            this.responseCode = 206;
        }
    }
    
    /**
     * One piece of the planned body: stream is CombiningInputStream.segmentCount for network or a
     * segmentIndices entry for a cache stream, start and end bound the bytes (end -1 is used for
     * whole-file pieces), skip is how far into the cache stream to begin, and headerValue is a
     * Range header or null.
     */
    public class Segment2
    {
        public final int stream;
        public final long start;
        public final long end;
        public final long skip;
        public final String headerValue;
        
        public Segment2(int stream, long start, long end, long skip, String headerValue)
        {
            this.stream = stream;
            this.start = start;
            this.end = end;
            this.skip = skip;
            this.headerValue = headerValue;
            // Constructing a segment changes the outer playlist: only the first non-null header
            // since reset is kept.
            if (FetchPlaylist.this.segmentRangeHeader == null) {
                FetchPlaylist.this.segmentRangeHeader = this.headerValue;
            }
        }
    }
    
    @Inject
    public FetchPlaylist()
    {
        reset();
    }

    private void reset()
    {
        this.segments = null;
        this.networkRequired = false;
        for (int index = 0; index < this.cacheStreamUsed.length; index++) {
            this.cacheStreamUsed[index] = false;
        }
        this.segmentRangeHeader = null;
    }
    
    private List<Segment2> buildSegments(RangeSection httpRange, RangeSection[] cacheRange, boolean cacheItemFresh)
    {
        List<Segment2> response = new ArrayList<>();
        Logger.d("Playlist: starting to generate");
        boolean requestWholeFile = httpRange == null;
        this.wholeFileRequested = requestWholeFile;
        // Nothing cached: one network segment, either the whole file without a header or the
        // requested range with the caller's own Range header.
        if (cacheRange == null)
        {
            Segment2 segment;
            if (requestWholeFile)
            {
                segment = new Segment2(CombiningInputStream.segmentCount, 0L, -1L, 0L, null);
                Logger.d("Playlist: adding segment for network only, whole file");
            }
            else
            {
                segment = new Segment2(CombiningInputStream.segmentCount, httpRange.start, httpRange.end, 0L, this.rangeHeader);
                Logger.d("Playlist: adding segment for network only, Range: (", httpRange.start, ",", httpRange.end, ")");
            }
            this.networkRequired = true;
            response.add(segment);
        }
        else
        {
            // streamIndex comes from findFullRange and is negative when none is found; only a
            // whole-file request with such a stream skips the range walk below.
            int streamIndex = CachedResponse.findFullRange(cacheRange);
            if ((!requestWholeFile) || (streamIndex < 0))
            {
                // An unresolved suffix range (start still -2) is not matched against cached
                // offsets; the caller's header goes to the network unchanged.
                if ((httpRange != null) && (httpRange.start == -2L))
                {
                    Segment2 segment = new Segment2(CombiningInputStream.segmentCount, httpRange.start, httpRange.end, 0L, this.rangeHeader);
                    Logger.d("Playlist: adding ONLY segment for network, from ", httpRange.start, "till", httpRange.end);
                    this.networkRequired = true;
                    response.add(segment);
                    return response;
                }
                // remaining is the still uncovered window [fetchNext, fetchEnd]; fetchNext only
                // moves forward as cache ranges cover its front, and fetchEnd -1 stands for a
                // whole-file request.
                long fetchNext = httpRange == null ? 0L : httpRange.start;
                long fetchEnd = httpRange == null ? -1L : httpRange.end;
                boolean last = false;
                for (int index = 0; index < cacheRange.length; index++)
                {
                    RangeSection remaining = new RangeSection(fetchNext, fetchEnd);
                    // Each case either ends the walk with last = true, advances fetchNext past a
                    // cache range, or leaves the window unchanged so the next cache range is
                    // tried.
                    RangeSection.RangeRelation overlap = cacheRange[index].relationTo(remaining);
                    switch (overlap)
                    {
                        case ENDS_BEFORE:
                        {
                            // The whole remaining window goes to the network with a Range header
                            // built for it, and the walk stops.
                            String headerS = HttpHeaders.buildRangeHeader(remaining.start, remaining.end);
                            Segment2 segment = new Segment2(CombiningInputStream.segmentCount, remaining.start, remaining.end, 0L, headerS);
                            Logger.d("Playlist: adding LAST segment for network, from ", remaining.start, "till", remaining.end);
                            this.networkRequired = true;
                            response.add(segment);
                            last = true;
                            break;
                        }
                        case FULLY_CONTAINED:
                        {
                            // skip is the offset into the cache stream: cache range 100..999 and
                            // remaining 300..499 give skip 200.
                            long skip = remaining.start - cacheRange[index].start;
                            Segment2 cacheSegment = new Segment2(CombiningInputStream.segmentIndices[index], remaining.start, remaining.end, skip, null);
                            Segment2 segment;
                            // A fresh cache serves the window directly; a stale one sends the
                            // window to the network without a Range header, keeps the cache
                            // segment in pendingCacheSegment and sets wholeFileRequested.
                            if (cacheItemFresh)
                            {
                                segment = cacheSegment;
                                Logger.d("Playlist: adding LAST segment for $ stream", index, "from ", remaining.start, "till", remaining.end);
                                this.cacheStreamUsed[index] = true;
                            }
                            else
                            {
                                segment = new Segment2(CombiningInputStream.segmentCount, remaining.start, remaining.end, 0L, null);
                                Logger.d("Playlist: adding LAST segment for network for validation of cache stream", CombiningInputStream.segmentIndices[index], "from ", fetchNext, "till", fetchEnd);
                                this.networkRequired = true;
                                this.pendingCacheSegment = cacheSegment;
                                this.wholeFileRequested = true;
                            }
                            response.add(segment);
                            last = true;
                            break;
                        }
                        case ENDS_WITH:
                        {
                            // This and the next two cases skip the cache range, leaving the window
                            // unchanged, only when the cache is stale and a byte range was
                            // requested.
                            if ((!cacheItemFresh) && (!requestWholeFile)) {
                                break;
                            }
                            // The front up to the cache range goes to the network and the rest to
                            // cache: remaining 0..999 with cache 500..999 gives network 0..499 and
                            // cache 500..999.
                            String headerS = HttpHeaders.buildRangeHeader(remaining.start, cacheRange[index].start - 1L);
                            Segment2 segment = new Segment2(CombiningInputStream.segmentCount, remaining.start, cacheRange[index].start - 1L, 0L, headerS);
                            Logger.d("Playlist: adding segment for network, from ", remaining.start, "till", cacheRange[index].start - 1L);
                            this.networkRequired = true;
                            response.add(segment);
                            segment = new Segment2(CombiningInputStream.segmentIndices[index], cacheRange[index].start, remaining.end, 0L, null);
                            Logger.d("Playlist: adding LAST segment for $ stream", index, "from ", cacheRange[index].start, "till", remaining.end);
                            this.cacheStreamUsed[index] = true;
                            response.add(segment);
                            last = true;
                            break;
                        }
                        case STARTS_WITH:
                        {
                            if ((!cacheItemFresh) && (!requestWholeFile)) {
                                break;
                            }
                            // The cache covers the front of the window: remaining 200..999 with
                            // cache 0..499 gives a cache segment 200..499 with skip 200, and
                            // fetchNext becomes 500.
                            long skip = remaining.start - cacheRange[index].start;
                            Segment2 segment = new Segment2(CombiningInputStream.segmentIndices[index], remaining.start, cacheRange[index].end, skip, null);
                            Logger.d("Playlist: adding segment for $ stream", index, "from ", remaining.start, "till", cacheRange[index].end);
                            this.cacheStreamUsed[index] = true;
                            response.add(segment);
                            fetchNext = cacheRange[index].end + 1L;
                            break;
                        }
                        case CONTAINS:
                        {
                            if ((!cacheItemFresh) && (!requestWholeFile)) {
                                break;
                            }
                            // The cache range sits inside the window: remaining 0..999 with cache
                            // 300..499 gives network 0..299, cache 300..499, and fetchNext becomes
                            // 500.
                            String headerS = HttpHeaders.buildRangeHeader(remaining.start, cacheRange[index].start - 1L);
                            Segment2 segment = new Segment2(CombiningInputStream.segmentCount, remaining.start, cacheRange[index].start - 1L, 0L, headerS);
                            Logger.d("Playlist: adding segment for network, from ", remaining.start, "till", cacheRange[index].start - 1L);
                            this.networkRequired = true;
                            response.add(segment);
                            segment = new Segment2(CombiningInputStream.segmentIndices[index], cacheRange[index].start, cacheRange[index].end, 0L, null);
                            Logger.d("Playlist: adding segment for $ stream", index, "from ", cacheRange[index].start, "till", cacheRange[index].end);
                            this.cacheStreamUsed[index] = true;
                            response.add(segment);
                            fetchNext = cacheRange[index].end + 1L;
                            break;
                        }
                        default:
                            break;
                    }
                    if (last) {
                        break;
                    }
                }
                // If no case ended the walk, whatever lies past the last covered byte is fetched
                // from the network.
                if (!last)
                {
                    RangeSection remaining = new RangeSection(fetchNext, fetchEnd);
                    String headerS = HttpHeaders.buildRangeHeader(remaining.start, remaining.end);
                    Segment2 segment = new Segment2(CombiningInputStream.segmentCount, remaining.start, remaining.end, 0L, headerS);
                    Logger.d("Playlist: adding LAST segment for network, from ", remaining.start, "till", remaining.end);
                    this.networkRequired = true;
                    response.add(segment);
                }
                return response;
            }
            // Whole-file request with a stream from findFullRange: when fresh that stream alone
            // serves the body; when stale the network serves it while the whole-stream cache
            // segment waits in pendingCacheSegment.
            if (cacheItemFresh)
            {
                Segment2 segment = new Segment2(CombiningInputStream.segmentIndices[streamIndex], 0L, -1L, 0L, null);
                Logger.d("Playlist: adding SINGLE segment for $ stream", streamIndex, ", whole file");
                this.cacheStreamUsed[streamIndex] = true;
                response.add(segment);
            }
            else
            {
                Segment2 segment = new Segment2(CombiningInputStream.segmentCount, 0L, -1L, 0L, null);
                Logger.i(Logger.LOG_FETCH, "Playlist: adding SINGLE segment for network for validation of cache stream", streamIndex, ", whole file");
                this.networkRequired = true;
                response.add(segment);
                this.pendingCacheSegment = new Segment2(CombiningInputStream.segmentIndices[streamIndex], 0L, -1L, 0L, null);
            }
        }
        return response;
    }
    
    public boolean isNetworkRequired()
    {
        return this.networkRequired;
    }
    
    /**
     * Returns the live array, not a copy, so the next prepare changes what callers hold.
     */
    public boolean[] getCacheStreamUsed()
    {
        return this.cacheStreamUsed;
    }
    
    /**
     * Replaces the plan with one network segment: the whole file when there was no Range header or
     * isErrorStream is true, else the original range and header. segments must be non-null, so
     * prepare has to run first.
     */
    public void updateNetworkSegment(boolean isErrorStream)
    {
        this.segments.clear();
        Segment2 updatedSegment;
        if ((this.httpRange == null) || (isErrorStream))
        {
            updatedSegment = new Segment2(CombiningInputStream.segmentCount, 0L, -1L, 0L, null);
            Logger.d("Playlist: using segment from NW stream", CombiningInputStream.segmentCount, "from ", 0L, "till", -1L);
        }
        else
        {
            updatedSegment = new Segment2(CombiningInputStream.segmentCount, this.httpRange.start, this.httpRange.end, 0L, this.rangeHeader);
            Logger.d("Playlist: using segment from NW stream", CombiningInputStream.segmentCount, "from ", this.httpRange.start, "till", this.httpRange.end);
        }
        this.segments.add(updatedSegment);
    }
    
    /**
     * Replaces the plan with pendingCacheSegment and flags cacheStreamUsed at that segment's
     * stream value; with nothing pending the list is left empty and an error is logged.
     */
    public void useCacheSegment()
    {
        this.segments.clear();
        if (this.pendingCacheSegment != null)
        {
            Logger.d("Playlist: using segment from cache stream", this.pendingCacheSegment.stream, "from ", this.pendingCacheSegment.start, "till", this.pendingCacheSegment.end);
            this.cacheStreamUsed[this.pendingCacheSegment.stream] = true;
            this.segments.add(this.pendingCacheSegment);
        }
        else
        {
            Logger.e("Playlist: Empty fetch list after successful validation");
        }
    }
}
