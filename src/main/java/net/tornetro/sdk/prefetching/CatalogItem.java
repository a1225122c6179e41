/*
 * Holds one parsed entry of the prefetch catalog: its URL with spaces escaped, optional publisher
 * and preload ids, a version and the time the entry was loaded. It can be built from explicit
 * values, or from one JSON catalog object plus a fallback PrefetchItem, and that fallback is
 * passed to the superclass constructor. PrefetchCatalog builds these with the JSON constructor and
 * keys them by url.
 */
package net.tornetro.sdk.prefetching;

import android.support.v4.util.ArrayMap;

import java.util.List;

import net.tornetro.sdk.utils.RangeSection;

import org.json.JSONException;
import org.json.JSONObject;

public class CatalogItem extends PrefetchItem
{
    public final String url;
    public final Integer publisherId;
    public final long loadedAt;
    public final long version;
    public final Integer preloadId;
    public final int maxBytes = 50000; //50kb

    /**
     * Only spaces are rewritten (for example "a b.js" becomes "a%20b.js"); all other characters,
     * including existing percent escapes, stay unchanged.
     */
    protected String encodeUrl(String url) {
        return url.replace(" ","%20");
    }

    public CatalogItem( String  url,
                        Integer publisherId,
                        int     likelihood,
                        List<RangeSection> failedRanges,
                        long    timeNow,
                        long    version,
                        JSONObject deliveryOptions,
                        String   download,

                        String   downloadKey,
                        Integer hashSeed,
                        String hashRegex,
                        RangeSection hashInterval,
                        String hashRegexEncoding,
                        int     refreshRate,
                        ArrayMap<String,String> headers,
                        Integer preloadSource)
    {
        super(likelihood, failedRanges, deliveryOptions, download, downloadKey, hashSeed, hashRegex, hashInterval, hashRegexEncoding, refreshRate, headers);
        // Both constructors store the escaped form, so lookups keyed by url must use the escaped
        // string.
        this.url            = encodeUrl( url );
        this.publisherId    = publisherId;
        this.version        = version;
        this.loadedAt       = timeNow;
        this.preloadId      = preloadSource;
    }

    public CatalogItem(long timeNow, JSONObject catalogItemJson, PrefetchItem defaultItem )
            throws JSONException
    {
        super(catalogItemJson, defaultItem);
        this.url            = encodeUrl( catalogItemJson.getString("u") );
        // Any sentinel outside the normal id range would do here; an id stored in the JSON as
        // exactly -8 is therefore read the same as a missing one, and both become null.
        final int NO_ID     = -8;
        int pi              = catalogItemJson.optInt("pi", NO_ID);
        this.publisherId    = pi == NO_ID ? null : pi;
        pi              = catalogItemJson.optInt("pload", NO_ID);
        this.preloadId      = pi == NO_ID ? null : pi;
        // "u" and "v" are read with getString and getLong, so a missing or mistyped value throws
        // JSONException and the item is not built; "pi" and "pload" are optional.
        this.version        = catalogItemJson.getLong("v");
        this.loadedAt       = timeNow;
    }

    /** Whether the item's last serve time limits its caching: the catalog turns no item off. */
    public boolean isEnabled() {
        return true;
    }
}
