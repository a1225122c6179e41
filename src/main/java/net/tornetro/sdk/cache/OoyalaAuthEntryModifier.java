package net.tornetro.sdk.cache;

import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Serves a cached Ooyala authorization response with the stream URLs in it pointed at the local proxy.
 */
@Singleton
public class OoyalaAuthEntryModifier extends ProxyUrlRewriter {
    private static final Pattern JSON_URL = Pattern.compile("\"(https?://[^\"]+)\"");

    @Inject
    public OoyalaAuthEntryModifier() {
    }

    @Override
    public boolean appliesTo(String url, String contentType) {
        String lower = url.toLowerCase();
        return lower.contains("ooyala") && lower.contains("auth");
    }

    @Override
    protected Pattern urlPattern() {
        return JSON_URL;
    }
}
