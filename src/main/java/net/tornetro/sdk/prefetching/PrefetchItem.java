/*
 * Describes one catalog entry to prefetch: likelihood, byte ranges, video attributes, download
 * mode and key, hash settings, refresh rate and request headers. An item is built either field by
 * field or from a JSON object read against a defaults item, where a missing key falls back to the
 * defaults' value and headers are merged over the defaults' headers. parseRanges and parseRange
 * turn JSON range objects into RangeSection values, capped by the disk cache's section limit. The
 * two predicates classify the download mode.
 */
package net.tornetro.sdk.prefetching;

import android.support.v4.util.ArrayMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.tornetro.sdk.cache.disk.DiskCache;
import net.tornetro.sdk.utils.Logger;
import net.tornetro.sdk.utils.RangeSection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrefetchItem {
    public final int likelihood;

    public final List<RangeSection> ranges;

    public final JSONObject videoAttributes;

    public final String download;

    public final String downloadKey;

    public final Integer hash;

    public final String hashRegex;

    public final String hashRegexEncoding;

    public final RangeSection hashRange;

    public final int refreshRateInSec;
    
    public final ArrayMap<String, String> requestHeaders;

    public PrefetchItem(final int likelihood, final List<RangeSection> range,
                        final JSONObject videoAttributes, final String download, final String downloadKey,
                        final Integer hash, final String hashRegex, final RangeSection hashRangeBytes, final String hashRegexEncoding,
                        final int itemRefreshRateInSec, ArrayMap<String, String> requestHeaders) {
        this.hashRegex = hashRegex;
        this.likelihood = likelihood;
        this.ranges = range;
        this.videoAttributes = videoAttributes;
        this.download = download;
        this.downloadKey = downloadKey;
        this.hash = hash;
        this.hashRange = hashRangeBytes;
        this.hashRegexEncoding = hashRegexEncoding;
        this.refreshRateInSec = itemRefreshRateInSec;
        this.requestHeaders = requestHeaders;
    }

    /**
     * A missing start becomes 0 and a missing end becomes -1, so {"start":100} yields a section
     * from 100 to -1.
     */
    private static RangeSection parseRange(final JSONObject range) {
        final long start = range.optLong("start", 0);
        final long end = range.optLong("end", -1);
        return new RangeSection(start, end);
    }

    private static List<RangeSection> parseRanges(final JSONArray rangeObj) throws JSONException {
        List<RangeSection> range = new ArrayList<>();

        if (rangeObj == null){
            return null;
        }

        for (int j = 0; j< rangeObj.length(); j++) {
            // Each array element must be a JSON object; any other element makes this cast throw
            // ClassCastException.
            final JSONObject temp = (JSONObject) rangeObj.get(j);
            RangeSection rangeSection =  parseRange(temp);
            // Once the list reaches DiskCache.maxRangeSections(), further sections are logged and
            // dropped, not added. The loop keeps going, so each extra section logs its own
            // warning.
            if (range.size() == DiskCache.maxRangeSections()) {
                // We lack the space to support this. For now, ignore
                Logger.w(Logger.LOG_CATALOG,
                        "Reducing number of url sections to 2 due to cache limitation");
            } else {
                range.add(rangeSection);
            }
        }
        return range;
    }

    /**
     * defaults must be non-null, since most fields read their fallback from it.
     */
    public PrefetchItem(final JSONObject itemJson, final PrefetchItem defaults)
            throws JSONException {

        likelihood = itemJson.optInt("l", defaults.likelihood);

        final JSONArray rangeObj = itemJson.optJSONArray("r");
        // An empty "r" array gives an empty list, not the defaults' ranges.
        ranges = rangeObj != null ? parseRanges(rangeObj) : defaults.ranges;

        final JSONObject attributes = itemJson.optJSONObject("video_attributes");
        videoAttributes = attributes == null ? defaults.videoAttributes : attributes;

        download = itemJson.optString("download", defaults.download);

        downloadKey = itemJson.optString("key", defaults.downloadKey);

        // Unlike the other fields, the hash never falls back to defaults: an absent "h" gives
        // null, and a non-integer value throws JSONException.
        hash = itemJson.has("h") ? itemJson.getInt("h") : null;

        final JSONObject hashRegexObject = itemJson.optJSONObject("hash_regex");
        if (hashRegexObject == null) {
            hashRegex = defaults.hashRegex;
            hashRegexEncoding = defaults.hashRegexEncoding;
        } else {
            // With a hash_regex object present, "exp" and "encode" each fall back to the defaults
            // on their own.
            hashRegex = hashRegexObject.optString("exp", defaults.hashRegex);
            hashRegexEncoding = hashRegexObject.optString("encode", defaults.hashRegexEncoding);
        }

        final JSONObject hashRangeObject = itemJson.optJSONObject("hash_range");
        if (hashRangeObject == null) {
            hashRange = defaults.hashRange;
        } else {
            hashRange = parseRange(hashRangeObject);
        }

        refreshRateInSec = itemJson.optInt("rf", defaults.refreshRateInSec);

        final JSONObject headers = itemJson.optJSONObject("headers");
        if (headers == null) {
            // Without a headers object, the item shares the defaults' map instance itself.
            requestHeaders = defaults.requestHeaders;
        } else {
            // A copy of the defaults' headers is overlaid with this item's, so the defaults' map
            // is left untouched and item values win on duplicate names. For example, defaults
            // {A:1, B:2} and item {B:3} give {A:1, B:3}.
            requestHeaders = (defaults.requestHeaders == null) ? new ArrayMap<String, String>() : new ArrayMap<String, String>(defaults.requestHeaders);
            Iterator<String> names = headers.keys();
            while(names.hasNext()) {
                String name = names.next();
                requestHeaders.put(name, headers.getString(name));
            }
        }
    }

    public boolean isCdnProcessing() {
        return "CDN_PROCESSING".equals(download);
    }

    public boolean isCdnStreaming() {
        // "CDN_PROCESSING" counts as both processing and streaming, while "CDN_STREAM" counts only
        // as streaming.
        return "CDN_PROCESSING".equals(download)
                || "CDN_STREAM".equals(download);
    }
}
