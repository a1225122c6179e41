package net.tornetro.sdk.cache;

import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Serves a cached HLS index (.m3u8) with its absolute playlist, segment and key URLs pointed at the local proxy.
 */
@Singleton
public class HlsEntryModifier extends ProxyUrlRewriter {
    private static final Pattern HLS_URL = Pattern.compile("(?m)(?:^|URI=\")(https?://[^\"\\s]+)");

    @Inject
    public HlsEntryModifier() {
    }

    public boolean isIndexFile(String url) {
        return url.toLowerCase().contains(".m3u8");
    }

    @Override
    public boolean appliesTo(String url, String contentType) {
        return isIndexFile(url);
    }

    @Override
    protected Pattern urlPattern() {
        return HLS_URL;
    }
}
