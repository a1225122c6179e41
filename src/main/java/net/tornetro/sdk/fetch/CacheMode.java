package net.tornetro.sdk.fetch;

/**
 * The type of cache selection to perform when fetching content.
 */
public enum CacheMode {
   CACHE_ONLY,
   /**
    * fetchCombinedStream returns null for this mode unless the cache entry is up to date.
    */
   AT_LEAST_PARTIALLY_CACHED_ONLY,
   CACHE_OTHERWISE_NETWORK,
   NETWORK_ONLY,
   NETWORK_ONLY_IGNORE_OS_CACHE
}
