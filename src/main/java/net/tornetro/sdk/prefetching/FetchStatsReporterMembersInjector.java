/*
 * Fills the injected fields of an existing FetchStatsReporter from three Dagger providers. The
 * constructor stores the providers. Each injectMembers call fetches one value from each provider
 * and assigns it into the reporter's package-visible fields. The static create method just
 * forwards to the constructor.
 */
package net.tornetro.sdk.prefetching;

import dagger.MembersInjector;

import javax.inject.Provider;

import net.tornetro.sdk.network.NetworkMonitor;
import net.tornetro.sdk.reports.ReportSubmitter;
import net.tornetro.sdk.utils.SystemClock;

public final class FetchStatsReporterMembersInjector implements MembersInjector<FetchStatsReporter> {
    private final Provider<ReportSubmitter> reporterProvider;

    private final Provider<NetworkMonitor> networkStatsProvider;

    private final Provider<SystemClock> clockProvider;

    public FetchStatsReporterMembersInjector(Provider<ReportSubmitter> reporterProvider,
                                             Provider<NetworkMonitor> networkStatsProvider, Provider<SystemClock> clockProvider) {
        // Enforced only when Java assertions are enabled.
        assert reporterProvider != null;
        this.reporterProvider = reporterProvider;
        assert networkStatsProvider != null;
        this.networkStatsProvider = networkStatsProvider;
        assert clockProvider != null;
        this.clockProvider = clockProvider;
    }

    @Override
    public void injectMembers(FetchStatsReporter instance) {
        // A null target is rejected before any field is assigned.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        instance.reporter = reporterProvider.get();
        instance.networkStats = networkStatsProvider.get();
        instance.clock = clockProvider.get();
    }

    public static MembersInjector<FetchStatsReporter> create(
            Provider<ReportSubmitter> reporterProvider,
            Provider<NetworkMonitor> networkStatsProvider, Provider<SystemClock> clockProvider) {
        return new FetchStatsReporterMembersInjector(reporterProvider, networkStatsProvider,
                clockProvider);
    }
}
