/*
 * Manages a disk-backed response cache keyed by canonicalized URLs. The cache is opened lazily
 * when the "cache" policy first arrives and is sized from that policy. Reads go through findEntry,
 * then a VALID metadata check, then push-period policy rules that decide whether a stale entry is
 * still served; every CachedResponse handed out must be closed by the caller. Writes open a
 * per-stream writer whose metadata merges the existing entry's per-stream ranges, versions and
 * policy versions. While copying, a writer can optionally check a CRC and aborts the entry on a
 * mismatch or failure. Metadata-only updates read an entry, change fields and store them back
 * through storeMetadata, which logs errors rather than throwing them.
 */
package net.tornetro.sdk.cache;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.util.ArrayMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.tornetro.sdk.cache.disk.DiskCache;
import net.tornetro.sdk.cache.disk.DiskCache.CacheOutputStream;
import net.tornetro.sdk.cache.disk.DiskCache.CacheReadMode;
import net.tornetro.sdk.cache.disk.DiskCache.CacheWriteException;
import net.tornetro.sdk.cache.stream.CachedResponse;
import net.tornetro.sdk.checksum.CrcOutputStream;
import net.tornetro.sdk.checksum.RangeCrcOutputStream;
import net.tornetro.sdk.checksum.RegexCrcOutputStream;
import net.tornetro.sdk.config.DisableableGate;
import net.tornetro.sdk.config.PolicyManager;
import net.tornetro.sdk.config.PolicyUpdateListener;
import net.tornetro.sdk.prefetching.CatalogItem;
import net.tornetro.sdk.prefetching.PrefetchCatalog;
import net.tornetro.sdk.utils.HttpHeaders;
import net.tornetro.sdk.utils.HttpResponse;
import net.tornetro.sdk.utils.Logger;
import net.tornetro.sdk.utils.ObjectEquality;
import net.tornetro.sdk.utils.RangeSection;
import net.tornetro.sdk.utils.SystemClock;
import net.tornetro.sdk.utils.versions.VersionTracker;
import net.tornetro.utils.ExpirationUtils;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

@Singleton
public class CacheManager {

    /**
     * URLs that are not to be cached, seeded with "logs" by the constructor; the same mutable set
     * is handed to the policy manager as the listener's dependencies.
     */
    public final Set<String> nonCacheableUrls = new HashSet<>();
    /**
     * Passed to DiskCache.open when the cache is opened, and receives the modifiers given to
     * addModifiers.
     */
    private final MemoryCache memoryCache = new MemoryCache();

    @Inject
    Context context;
    @Inject
    VersionTracker appVersionHelper;
    @Inject
    CatalogItemUrlModifier urlModifier;
    @Inject
    SystemClock clock;
    @Inject
    PolicyManager policy;
    @Inject
    PrefetchCatalog catalog;
    /**
     * Stays null until the first policy update opens it, or stays null for good if opening fails;
     * every method except isConsumable dereferences it without a check.
     */
    private DiskCache diskCache;

    @Inject
    public CacheManager() {
        nonCacheableUrls.add("logs");
    }

    /**
     * Sets the open cache to the current policy capacity in either direction, unlike the policy
     * listener, which only grows it.
     */
    public void updateCapacity() {
        if (diskCache.getCapacity() != getCacheCapacity())
            diskCache.setCapacity(getCacheCapacity());
    }

    /**
     * Guarded by lock together with the opening of diskCache, so only the first policy update
     * opens the cache.
     */
    private boolean firstLoad = true;
    /**
     * Policy value "c_k"; getCacheCapacity multiplies it by 1000.
     */
    private int cacheSize;
    private final Object lock = new Object();

    /**
     * A missing config or a missing key both give 5000, so the capacity defaults to 5,000,000
     * (5000 * 1000).
     */
    public void loadCacheSize(JSONObject config) {
        if (config != null)
            cacheSize = config.optInt("c_k", 5000);
        else
            cacheSize = 5000;
    }

    public long getCacheCapacity()
    {
        // The long cast before multiplying keeps large policy values from overflowing int, e.g.
        // 3,000,000 * 1000 = 3,000,000,000.
        return (long) cacheSize * 1000L;
    }

    public void clear()
    {
        diskCache.clear();
    }

    /**
     * Creates the cache directory under the app cache dir if needed and opens the disk cache
     * tagged with the app version code. Any failure disables the SDK through DisableableGate and
     * leaves diskCache null.
     */
    private void openCache(long capacity) {
        try {
            File cacheDirectory = new File(context.getCacheDir(), "tornetroLruCache");
            if (!cacheDirectory.exists())
                cacheDirectory.mkdir();
            int appVersion = appVersionHelper.getVersionCode();
            diskCache = DiskCache.open(cacheDirectory, appVersion, capacity, memoryCache);
            diskCache.setCapacity(capacity);
        } catch (Throwable e) {
            final String what = "during cache open";
            DisableableGate.disable(what + "ERROR: " + e.getMessage());
            Logger.e(e, what);
        }
    }

    /**
     * Policy hook for the "cache" JSON object; the JSONArray variant does nothing.
     */
    private final PolicyUpdateListener policyListener = new PolicyUpdateListener() {
        @Override
        public PolicyManager.ValueType getValueType() {
            return PolicyManager.ValueType.JSONObject;
        }

        @Override
        public String getConfigKey() {
            return "cache";
        }

        @Override
        public String getTag() {
            return getConfigKey();
        }

        @Override
        public Set<String> getDependencies() {
            return nonCacheableUrls;
        }

        @Override
        public void onPolicyUpdated(JSONObject object, boolean isInitialLoad) {
            // Runs outside the lock, so cacheSize is already updated when the capacity is read
            // below.
            loadCacheSize(object);
            synchronized (lock)
            {
                long capacity = getCacheCapacity();
                // Example: a first update with c_k 5000 opens the cache at 5,000,000. A later c_k
                // 3000 computes 3,000,000, which is below the current capacity, so nothing
                // changes, while c_k 8000 raises the capacity to 8,000,000.
                if (firstLoad)
                {
                    firstLoad = false;
                    openCache(capacity);
                }
                else
                {
                    // The capacity is only ever grown after the cache has been opened
                    long currentCapacity = diskCache.getCapacity();
                    if (currentCapacity < capacity)
                        diskCache.setCapacity(capacity);
                }
            }
        }

        @Override
        public void onPolicyUpdated(JSONArray jsonArray, boolean isInitialLoad) {

        }

    };

    /**
     * The cache opens only after this registration and after the policy manager delivers the
     * "cache" config.
     */
    public void registerListener()
    {
        policy.registerListener(policyListener);
    }

    /**
     * Returns true for a URL listed in the prefetch catalog even when nothing has been cached for
     * it yet.
     */
    public boolean isConsumable(String url) {
        String urlKey = urlModifier.canonicalize(url);
        // nothing is in the cache until the policy has opened it
        boolean retVal = catalog.containsUrl(urlKey) ||
                (diskCache != null && diskCache.contains(urlKey));
        Logger.i(Logger.LOG_CACHE, "Cache: isItemConsumable", url, "is item in catalog or cache and therefore consumable?", retVal);
        return retVal;
    }

    /**
     * Read errors are logged and reported as a miss; a non-null result must be closed by the
     * caller.
     */
    private CachedResponse findEntry(final String url, boolean hidePolicyVersion, CacheReadMode mode) {
        CachedResponse content = null;
        try {
            content = diskCache.get(url, hidePolicyVersion, mode);
        } catch (IOException e) {
            Logger.e(e);
        }
        if (content == null) {
            Logger.i(Logger.LOG_CACHE, "Cache MISS for", url);
            return null;
        }
        return content;
    }

    private CachedResponse findEntry(final String url, boolean hidePolicyVersion) {
        return findEntry(url, hidePolicyVersion, CacheReadMode.FULL);
    }

    /**
     * Closes a stale entry before returning null, so the caller has nothing left to release.
     */
    private CachedResponse ensureFresh(final String url, @NonNull CachedResponse entry) {
        if (!entry.isFresh(clock.currentTimeMillis())) {
            Logger.i(Logger.LOG_CACHE, "Cache MISS for", url, "item stale according to HTTP headers");
            entry.close();
            return null;
        }
        return entry;
    }

    /**
     * The current policy version may match the last policy version recorded for either stream 0 or
     * stream 1.
     */
    private boolean isPolicyVersionCurrent(@NonNull CachedResponse entry) {
        final long policyVersion = policy.getPolicyVersion();
        return policyVersion == entry.getPolicyVersion(0) || policyVersion == entry.getPolicyVersion(1);
    }

    /**
     * Outside the push period the entry is served regardless of HTTP freshness. Inside it, an
     * entry whose recorded policy version matches a non-stale policy is served as is. Otherwise
     * the entry must be fresh by its headers, and a stale one is closed and dropped.
     */
    private CachedResponse applyPolicy(final String url, @NonNull final CachedResponse entry) {
        if (policy.isInPushPeriod()) {
            if (!policy.isPolicyStale()) {
                if (isPolicyVersionCurrent(entry))
                    return entry;
                return ensureFresh(url, entry);
            }
            return ensureFresh(url, entry);
        }
        return entry;
    }

    /**
     * Assumes VALID is present, which buildMetadata sets on every write.
     */
    private boolean isValid(CachedResponse entry)
    {
        CacheMetadata metadata = entry.getMetadata();
        return (Boolean) metadata.get(CacheMetadata.VALID);
    }

    /**
     * Opens the entry with the policy version hidden; an invalid entry is closed and yields null,
     * and a valid one goes through applyPolicy.
     */
    private CachedResponse findValidEntry(final String url, final CacheReadMode mode) {
        CachedResponse entry = openEntry(url, true, mode);
        if (entry != null) {
            if (isValid(entry)) {
                return applyPolicy(url, entry);
            }
            entry.close();
        }
        return null;
    }

    public CachedResponse getEntry(final String url) {
        return findValidEntry(url, CacheReadMode.FULL);
    }

    /**
     * During the push period any entry counts as up to date; otherwise its HTTP headers decide.
     */
    public boolean checkUpToDate(CachedResponse entry)
    {
        return entry != null && (policy.isInPushPeriod() || entry.isFresh(clock.currentTimeMillis()));
    }

    /**
     * Complete only when EOF_STREAM is present and equals 0. buildMetadata sets it to -1 for a new
     * entry and to the stream index of a last-part write, so an entry whose last part went to
     * stream 1 reads as incomplete.
     */
    public boolean isComplete(@NonNull CachedResponse response)
    {
        CacheMetadata metadata = response.getMetadata();
        boolean complete = metadata.containsKey(CacheMetadata.EOF_STREAM);
        if (complete)
        {
            int eof = (Integer) metadata.get(CacheMetadata.EOF_STREAM);
            if (eof != 0)
                 complete = false;
        }
        return complete;
    }

    /**
     * getEntry already applies the policy rules; checkUpToDate then also drops an entry that is
     * stale outside the push period.
     */
    public CachedResponse getFreshEntry(final String url) {
        CachedResponse entry = getEntry(url);
        if ((entry != null) && (!checkUpToDate(entry))) {
            entry.close();
            entry = null;
        }

        return entry;
    }

    /**
     * Canonicalizes the URL so callers can pass raw URLs; findEntry expects a canonical key.
     */
    public CachedResponse openEntry(final String url, final boolean hidePolicyVersion, final CacheReadMode mode) {
        String urlKey = urlModifier.canonicalize(url);
        return findEntry(urlKey, hidePolicyVersion, mode);
    }

    /**
     * Returns true only during the push period and only when findValidEntry yields an entry, which
     * is closed right away.
     */
    public boolean invalidate(String url) {
        if (policy.isInPushPeriod()) {
            final CachedResponse entry = findValidEntry(url, CacheReadMode.FULL);
            if (entry != null) {
                entry.close();
                return true;
            }
        }
        return false;
    }

    public CachedResponse openEntry(final String url, final boolean hidePolicyVersion) {
        return openEntry(url, hidePolicyVersion, CacheReadMode.FULL);
    }

    /**
     * Builds the metadata for one stream write. The range, version and last-policy keys of each
     * stream, plus EOF_STREAM, are copied from the existing entry; then the written stream's keys,
     * the expiry, the URL, the response and VALID=true are set. Example: if stream 0 was written
     * earlier and stream 1 is now written with isLast, r0, v0 and lp0 keep their values, r1, v1
     * and lp1 take the new ones, and EOF_STREAM becomes 1.
     */
    private CacheMetadata buildMetadata(String url, HttpResponse response, int streamIndex, long rangeStart, boolean isLast, CacheMetadata existing, long version, long policyVersion) {
        final CacheMetadata metadata = new CacheMetadata();

        if (existing != null) {
            for (int i = 0; i < DiskCache.getStreamCount(); ++i) {
                String key = CacheMetadata.rangeKey(i);
                if (existing.containsKey(key))
                    metadata.set(key, existing.get(key));

                key = CacheMetadata.versionKey(i);
                if (existing.containsKey(key))
                    metadata.set(key, existing.get(key));

                key = CacheMetadata.lastPolicyKey(i);
                if (existing.containsKey(key))
                    metadata.set(key, existing.get(key));
            }

            metadata.set(CacheMetadata.EOF_STREAM, existing.get(CacheMetadata.EOF_STREAM));
        } else
            metadata.set(CacheMetadata.EOF_STREAM, -1);

        metadata.set(CacheMetadata.rangeKey(streamIndex), rangeStart);

        if (isLast)
            metadata.set(CacheMetadata.EOF_STREAM, streamIndex);

        metadata.set(CacheMetadata.versionKey(streamIndex), version);
        // If the expiry cannot be parsed, EXPIRATION is left at 0.
        long expires = 0;
        try {
            expires = HttpHeaders.getExpiry(response.getHeaders());
        } catch (IOException e) {
            Logger.e(e, "Failed to update expiration time");
        }
        metadata.set(CacheMetadata.EXPIRATION, expires);

        metadata.set(CacheMetadata.lastPolicyKey(streamIndex), policyVersion);

        metadata.set(CacheMetadata.URL, url);
        metadata.set(CacheMetadata.RESPONSE, response);
        metadata.set(CacheMetadata.VALID, true);
        return metadata;
    }

    /**
     * Returns null when the disk cache fails with an IOException; a CacheWriteException reaches
     * the caller.
     */
    public CacheOutputStream openWriter(final String url, int streamIndex, HttpResponse response, long rangeStart, boolean isLast, long version, long policyVersion) throws CacheWriteException
    {
        CacheOutputStream stream = null;
        final String urlKey = urlModifier.canonicalize(url);
        CachedResponse existing = null;
        CacheMetadata exMetadata = null;
        try
        {
            // Reads the existing entry in FULL mode so its metadata can be merged. The entry is
            // closed before the writer opens, but its metadata object is still used below.
            existing = findEntry(urlKey, false);
            if (existing != null)
                exMetadata = existing.getMetadata();
        }
        finally
        {
            if (existing != null)
                existing.close();
        }
        // Whether an entry already existed decides the isNew flag passed to the disk cache.
        final boolean isNew = existing == null;

        try
        {
            Logger.d("Cache: content_type for", url, "is", response.getContentType(), isNew ? "NEW" : null);
            stream = diskCache.openOutputStream(urlKey, isNew, streamIndex, buildMetadata(urlKey, response, streamIndex, rangeStart, isLast, exMetadata, version, policyVersion));
        }

        catch (IOException e)
        {
            Logger.e(e);
        }
        return stream;
    }

    /**
     * Returns the number of bytes copied, or -1 on a checksum mismatch. A mismatch and any
     * exception both abort the entry. The input is closed quietly when non-null, and the output
     * stream is closed in every case.
     */
    public long writeToCache(String url, int streamIndex, InputStream input, HttpResponse response, RangeSection range, long version, long policyVersion, Integer expectedHash, RangeSection currReadSection, String contentType, String encoding, int http_length) throws IOException, CacheWriteException
    {
        // No range means offset 0 and last part; a range whose end is -1 also counts as the last
        // part, e.g. a range starting at 1000 with end -1 writes at 1000 and sets EOF_STREAM to
        // this stream.
        CacheOutputStream out = openWriter(url, streamIndex, response, range == null ? 0 : range.start, range == null || range.end == -1, version, policyVersion);
        if (out == null) {
            throw new IOException("Cache: no writer for " + url); // openWriter logged why
        }
        OutputStream targetOut;
        CrcOutputStream hashedOut = null;
        // Without an expected hash, bytes go straight to the cache stream. With one, a known
        // content type selects the regex-based CRC stream, and otherwise the CRC covers
        // currReadSection.
        if (expectedHash == null)
            targetOut = out;
        else
        {
            if (contentType != null)
                targetOut = hashedOut = new RegexCrcOutputStream(out, contentType, encoding, http_length);
            else
                targetOut = hashedOut = new RangeCrcOutputStream(out, currReadSection);
        }
        long retVal = -1;
        try
        {
            retVal = IOUtils.copy(input, targetOut);
            if (expectedHash != null)
            {
                int checksum = hashedOut.getChecksum();
                Logger.d("Non-CDN hash for", url, "expected:", expectedHash, "calculated:", checksum);
                boolean hashFail = checksum != expectedHash;
                if (hashFail)
                {
                    Logger.w(Logger.LOG_CACHE, "Non-CDN Hash check failed for", url, "expected:", expectedHash, "!= calculated:", checksum);
                    // The writer is aborted before the finally block closes it; the -1 result
                    // tells the caller that the hash check failed.
                    out.abort();
                    retVal = -1;
                }
            }
        }
        catch (Throwable e)
        {
            Logger.w(Logger.LOG_CACHE, e, "CacheWrite failed. Invalidating !!");
            out.abort();
            // Rethrows after aborting, so callers still see the original error.
            throw e;
        }
        finally
        {
            if (input != null)
                IOUtils.closeQuietly(input);
            targetOut.close();
        }
        Logger.d("CacheWrite: Cache size is now", diskCache.size());
        return retVal;
    }

    /**
     * False for a missing entry, an invalid one, a range not found in the entry, or a version the
     * entry rejects.
     */
    private boolean isRangeUpToDate(CachedResponse response, String url, RangeSection range, long version)
    {
        if (response == null)
            return false;
        CacheMetadata metadata = response.getMetadata();
        if ((Boolean) metadata.get(CacheMetadata.VALID))
        {
            int index = response.findRangeIndex(range);
            boolean foundIndex = index >= 0;
            boolean upToDate = foundIndex && response.isVersionValid(index, version, url);
            return upToDate;
        }
        return false;
    }

    /**
     * Gives one result per catalog range, or a single result for the whole item when it has no
     * ranges; e.g. two ranges give two booleans, indexed like the streams.
     */
    private boolean[] checkPartsUpToDate(CatalogItem item, CachedResponse response)
    {
        boolean[] streamUpToDate;

        if (item.ranges == null)
        {
            streamUpToDate = new boolean[1];
            streamUpToDate[0] = isRangeUpToDate(response, item.url, null, item.version);
        }
        else
        {
            streamUpToDate = new boolean[item.ranges.size()];
            for (int i = 0; i < item.ranges.size(); ++i)
                streamUpToDate[i] = isRangeUpToDate(response, item.url, item.ranges.get(i), item.version);
        }
        return streamUpToDate;
    }

    /**
     * @return an array of booleans representing whether each part of the catalog item is up to date;
     *         when the item has no range sections, a single entry for the whole item
     */
    public boolean[] checkUpToDate(CatalogItem item)
    {
        // MEMORY_ONLY is enough because VALID and the range and version keys live in the memory
        // map; asking for a disk-map key here would throw.
        CachedResponse response = openEntry(item.url, false, CacheReadMode.MEMORY_ONLY);
        try
        {
            return checkPartsUpToDate(item, response);
        }
        finally {
            if (response != null)
                response.close();
        }
    }

    public long getSize(String url)
    {
        return diskCache.getSize(urlModifier.canonicalize(url));
    }

    /**
     * An empty array counts as all up to date.
     */
    public static boolean allUpToDate(boolean[] parts)
    {
        for (boolean partUpToDate : parts)
            if (!partUpToDate)
                return false;
        return true;
    }

    /**
     * Updates the policy versions of all catalog item's sections that are up to date
     * @return a boolean array representing the result of catalog checks
     */
    public boolean[] refreshItemParts(CatalogItem item, long policyVersion)
    {
        // Uses the same canonical key as openEntry; the memory-only read is enough because the
        // last-policy keys are memory keys.
        String url = urlModifier.canonicalize(item.url);
        CachedResponse response = findEntry(url, false, CacheReadMode.MEMORY_ONLY);
        try
        {
            boolean[] streamUpToDate = checkPartsUpToDate(item, response);

            boolean update = false;
            Map<String, Serializable> modifiedParts = new ArrayMap<>(streamUpToDate.length);
            // Example: parts [true, false] with policyVersion 7 store lp0=7 and leave lp1
            // untouched. An absent entry yields all false and writes nothing.
            for (int i = 0; i < streamUpToDate.length; ++i)
            {
                if (streamUpToDate[i])
                {
                    modifiedParts.put(CacheMetadata.lastPolicyKey(i), policyVersion);
                    update = true;
                }
            }
            if (update)
                updateFields(url, modifiedParts, response);
            return streamUpToDate;
        }
        finally
        {
            if (response != null)
                response.close();
        }
    }

    /**
     * Loads the whole default stream into memory and pairs it with stream 0's version and the
     * cached content type. Returns null on a miss or a read error; catalogVersion is only logged.
     */
    public CachedContent readContent(String url, long catalogVersion)
    {
        CachedContent content = null;
        CachedResponse response = openEntry(url, false);
        if (response != null)
        {
            try
            {
                byte[] body = IOUtils.toByteArray(response.openDefaultStream());
                long cachedVersion = response.getStreamVersion(0);
                String cachedContentType = response.getContentType();
                Logger.d("Cache: requiresProcessingDuringPrefetch", url, "existing version", cachedVersion, "catalog version:", catalogVersion);
                content = new CachedContent(body, cachedVersion, cachedContentType);
            }
            catch (IOException e)
            {
                return content;
            }
            finally
            {
                response.close();
            }
        }
        return content;
    }

    public void deleteEntry(String url) throws IOException
    {
        diskCache.remove(urlModifier.canonicalize(url));
    }

    public void addModifiers(CacheModifier... modifiers)
    {
        memoryCache.addModifiers(modifiers);
    }

    public void updateMetadata(String url, CacheMetadata metadata) {
        final String urlKey = urlModifier.canonicalize(url);
        storeMetadata(urlKey, metadata);
    }

    /**
     * Write failures, including clashes, are logged and not thrown.
     */
    private void storeMetadata(String urlKey, CacheMetadata metadata) {
        try {
            diskCache.writeMetadata(urlKey, metadata);
        } catch (IOException e) {
            Logger.e(e);
        } catch (CacheWriteException e) {
            Logger.e(e, "Clash on metadata write");
        }
    }

    /**
     * urlKey must already be canonical. Each field is compared with its stored value, and the
     * metadata is stored once, only if something changed; a null response only logs a warning.
     */
    public void updateFields(String urlKey, Map<String, Serializable> fields, CachedResponse response)
    {
        if (response == null)
            Logger.w(Logger.LOG_CACHE, "Cache update multiple fields failed: Should not reach here");
        else
        {
            boolean modified = false;
            CacheMetadata metadata = response.getMetadata();
            for (Map.Entry<String, Serializable> entry : fields.entrySet())
            {
                Serializable exist = metadata.get(entry.getKey());
                if (!ObjectEquality.safeEquals(exist, entry.getValue()))
                {
                    metadata.set(entry.getKey(), entry.getValue());
                    modified = true;
                }
            }
            if (modified)
                storeMetadata(urlKey, metadata);
        }
    }

    /**
     * Reads the full entry, closes it, and stores the new value unless it is the same object as
     * the stored one. A missing entry is ignored, with a warning unless allowNonExistent is set.
     */
    private <T extends Serializable> void updateField(String url, String key, T value, boolean allowNonExistent) {
        final String urlKey = urlModifier.canonicalize(url);
        CachedResponse entry = findEntry(urlKey, false);
        if (entry == null) {
            if (!allowNonExistent)
                Logger.w(Logger.LOG_CACHE, "Cache updateField", key, ": Should not reach here");
            return;
        }
        CacheMetadata metadata;
        T old;
        try {
            metadata = entry.getMetadata();
            old = (T) metadata.get(key);
        } finally {
            entry.close();
        }
        if (old != value) {
            metadata.set(key, value);
            storeMetadata(urlKey, metadata);
        }
    }

    /**
     * A missing entry is ignored silently; a found one gets VALID false, so findValidEntry rejects
     * it afterwards.
     */
    public void markExpired(String url) {
        updateField(url, CacheMetadata.VALID, false, true);
    }

    /**
     * If the expiry cannot be parsed, EXPIRATION is set to 0.
     */
    private void updateExpiration(@NonNull Map<String, List<String>> headers, @NonNull CacheMetadata metaData) {
        try {
            final long expiry = ExpirationUtils.getExpiry(headers);
            metaData.set(CacheMetadata.EXPIRATION, expiry);
        } catch (IOException e) {
            Logger.d("Cache: failed to update expiration time");
            metaData.set(CacheMetadata.EXPIRATION, 0);
        }
    }

    /**
     * Recomputes the expiry and compares six caching-related headers with those of the stored
     * response. Any change touches RESPONSE, which marks the disk map as modified. Nothing is
     * written here, so the caller must store the returned metadata.
     */
    public CacheMetadata refreshMetadata(@NonNull Map<String, List<String>> headers, @NonNull CachedResponse response) {
        CacheMetadata metaData = response.getMetadata();

        boolean headersChanged = false;
        if (metaData != null) {
            updateExpiration(headers, metaData);
            HttpResponse exist = (HttpResponse) metaData.get(CacheMetadata.RESPONSE);
            final Map<String, List<String>> oldHeaders = exist.getHeaders();

            headersChanged |= !HttpHeaders.isHeaderUnchanged(headers, oldHeaders, "date");
            headersChanged |= !HttpHeaders.isHeaderUnchanged(headers, oldHeaders, "etag");
            headersChanged |= !HttpHeaders.isHeaderUnchanged(headers, oldHeaders, "last-modified");
            headersChanged |= !HttpHeaders.isHeaderUnchanged(headers, oldHeaders, "expires");
            headersChanged |= !HttpHeaders.isHeaderUnchanged(headers, oldHeaders, "age");
            headersChanged |= !HttpHeaders.isHeaderUnchanged(headers, oldHeaders, "cache-control");
        }

        if (headersChanged)
            metaData.touch(CacheMetadata.RESPONSE);
        return metaData;
    }
}
