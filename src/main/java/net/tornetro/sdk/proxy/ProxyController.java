package net.tornetro.sdk.proxy;

import android.support.annotation.NonNull;
import android.webkit.URLUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.tornetro.sdk.cache.CacheManager;
import net.tornetro.sdk.config.DisableableGate;
import net.tornetro.sdk.fetch.ResourceFetcher;
import net.tornetro.sdk.utils.HttpUtil;
import net.tornetro.sdk.utils.Logger;
import net.tornetro.sdk.utils.callbacks.StateNotifier;
import net.tornetro.utils.ICallback;

/**
 * Runs a local proxy server and installs a {@link ProxySelector} that routes consumable HTTP URLs through it.
 *
 * @see Proxy.Type#HTTP
 */
@Singleton
public class ProxyController {

    @Inject
    ResourceFetcher cacheNetworkCombiner;

    @Inject
    CacheManager cache;

    /**
     * Shared across all instances and incremented by ProxyServer after it builds a response,
     * including the bad-request reply for an invalid URL.
     */
    public static final AtomicInteger activeRequests = new AtomicInteger(0);

    @Inject
    public ProxyController() {
    }

    private ProxyServer proxyServer;
    private ProxySelector proxySelector;

    /**
     * The disabled branch restores the default that init() saved in HttpUtil.proxySelector.
     */
    private void setSystemProxyEnabled(boolean enabled) {
        ProxySelector.setDefault(enabled ? proxySelector : HttpUtil.proxySelector);
    }

    /**
     * Becomes true at the end of init() even when the server failed to start.
     */
    private boolean initialized = false;

    public int getPort() {
        if (!initialized) {
            throw new IllegalStateException("Need to run the Init before getPort is called");
        }
        return proxyServer.getListeningPort();
    }

    public void init() {
        // Port 0 asks the server to listen on any free port; getPort() later reports which one.
        proxyServer = createProxyServer(0, cacheNetworkCombiner);
        try {
            proxyServer.start();
        } catch (IOException e) {
            Logger.e(e, "Failed to init Proxy Server");
            // Disabling the gate makes its callback put back the saved selector.
            DisableableGate.disable("Proxy server failed to start: " + e.getMessage()); // nothing would answer on its port
        }
        // Set before the getPort() call just below, which would otherwise throw.
        initialized = true;

        InetSocketAddress proxyAddress = new InetSocketAddress("127.0.0.1", getPort());

        Proxy PROXY = new Proxy(Proxy.Type.HTTP, proxyAddress);
        // The previous default is saved before the custom selector can be installed, because it
        // serves both the URLs this proxy rejects and the disabled state.
        HttpUtil.proxySelector = ProxySelector.getDefault();

        proxySelector = new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                final String url = uri.toString();
                String whyNot = null;
                // The checks run in order and only the first failing reason is logged; a URL the
                // fetcher has in requestedUrls goes to the saved selector, not back through the
                // local proxy.
                if (!URLUtil.isHttpUrl(url)) {
                    whyNot = "non-HTTP";
                } else if (!cache.isConsumable(url)) {
                    whyNot = "non-consumable";
                } else if (cacheNetworkCombiner.requestedUrls.contains(url)) {
                    whyNot = "excluded from proxy";
                }
                final boolean proxyable = whyNot == null;
                Logger.d("Proxies: tornetroProxy select URL:", uri, "should our proxy handle it?", proxyable, proxyable ? "" : whyNot);
                // A proxyable URL gets a one-element list holding the local HTTP proxy.
                return proxyable ? new ArrayList<Proxy>() {
                    {
                        add(PROXY);
                    }
                } : HttpUtil.proxySelector.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
                Logger.e(ioe, "Proxies: tornetroProxy connectFailed for URL:", uri, "address:", sa);
            }
        };

        // With ALWAYS, every gate event, not only the first, installs or removes the custom
        // selector.
        DisableableGate.schedule(StateNotifier.Repeats.ALWAYS, new ICallback<Boolean>() {
            @Override
            public void callback(Boolean event) {
                setSystemProxyEnabled(event.booleanValue());
            }
        });
    }

    @NonNull
    private ProxyServer createProxyServer(int port, ResourceFetcher cacheNetworkCombiner) {
        return new ProxyServer(port, cacheNetworkCombiner);
    }

}
