package net.tornetro.sdk.cache;

/**
 * Changes a cached content as it is served, not as it is stored.
 */
public interface CacheModifier {

    boolean appliesTo(String url, String contentType);

    byte[] modify(String url, byte[] content);
}
