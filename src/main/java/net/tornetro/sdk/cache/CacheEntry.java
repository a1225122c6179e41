package net.tornetro.sdk.cache;

/**
 * The layout of a cache entry: two range streams, then the metadata.
 */
public class CacheEntry {
    public static final int STREAM_COUNT = 2;
    public static final int[] STREAM_SLOTS = {0, 1};
    public static final int METADATA_SLOT = STREAM_COUNT;
    public static final int SLOT_COUNT = STREAM_COUNT + 1;

    public static int rangeCount() {
        return STREAM_COUNT;
    }
}
