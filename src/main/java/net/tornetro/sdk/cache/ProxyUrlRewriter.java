package net.tornetro.sdk.cache;

import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rewrites the absolute http(s) URLs in a text to the local proxy's http://127.0.0.1:PORT/&lt;url&gt; form, so that
 * what they name is fetched through the proxy (and its cache).
 */
abstract class ProxyUrlRewriter implements CacheModifier {
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private volatile int proxyPort = 0;

    public void setProxyPort(int port) {
        proxyPort = port;
    }

    /** The URLs to rewrite: the pattern's first group. */
    protected abstract Pattern urlPattern();

    @Override
    public byte[] modify(String url, byte[] content) {
        if (proxyPort <= 0) {
            return content;
        }
        String prefix = "http://127.0.0.1:" + proxyPort + "/";
        Matcher matcher = urlPattern().matcher(new String(content, UTF_8));
        StringBuffer rewritten = new StringBuffer();
        while (matcher.find()) {
            String found = matcher.group(1);
            String replacement = found.startsWith(prefix) ? found : prefix + found;
            matcher.appendReplacement(rewritten, Matcher.quoteReplacement(matcher.group().replace(found, replacement)));
        }
        matcher.appendTail(rewritten);
        return rewritten.toString().getBytes(UTF_8);
    }
}
