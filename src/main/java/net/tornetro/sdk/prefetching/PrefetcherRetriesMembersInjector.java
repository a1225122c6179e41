package net.tornetro.sdk.prefetching;

import dagger.MembersInjector;

import javax.inject.Provider;

import net.tornetro.sdk.config.PolicyVersionMonitor;
import net.tornetro.sdk.utils.TornetroPreferences;

public final class PrefetcherRetriesMembersInjector implements MembersInjector<PrefetcherRetries> {
    private final Provider<TornetroPreferences> prefsProvider;

    private final Provider<PolicyVersionMonitor> versionMonitorProvider;

    public PrefetcherRetriesMembersInjector(Provider<TornetroPreferences> prefsProvider,
                                            Provider<PolicyVersionMonitor> versionMonitorProvider) {
        assert prefsProvider != null;
        this.prefsProvider = prefsProvider;
        assert versionMonitorProvider != null;
        this.versionMonitorProvider = versionMonitorProvider;
    }

    @Override
    public void injectMembers(PrefetcherRetries instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        instance.prefs = prefsProvider.get();
        instance.versionMonitor = versionMonitorProvider.get();
    }

    public static MembersInjector<PrefetcherRetries> create(Provider<TornetroPreferences> prefsProvider,
                                                            Provider<PolicyVersionMonitor> versionMonitorProvider) {
        return new PrefetcherRetriesMembersInjector(prefsProvider, versionMonitorProvider);
    }
}
