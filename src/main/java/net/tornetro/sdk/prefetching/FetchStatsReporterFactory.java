/*
 * Builds FetchStatsReporter instances for Dagger. Each get() call creates a new reporter and lets
 * the members injector fill its fields before returning it.
 */
package net.tornetro.sdk.prefetching;

import dagger.MembersInjector;
import dagger.internal.Factory;

public final class FetchStatsReporterFactory implements Factory<FetchStatsReporter> {
    private final MembersInjector<FetchStatsReporter> fetchStatsMembersInjector;

    public FetchStatsReporterFactory(MembersInjector<FetchStatsReporter> fetchStatsMembersInjector) {
        assert fetchStatsMembersInjector != null;
        this.fetchStatsMembersInjector = fetchStatsMembersInjector;
    }

    @Override
    public FetchStatsReporter get() {
        FetchStatsReporter instance = new FetchStatsReporter();
        // Until this runs, the reporter's fields are null and recordFetch cannot be used.
        fetchStatsMembersInjector.injectMembers(instance);
        return instance;
    }

    public static Factory<FetchStatsReporter> create(
            MembersInjector<FetchStatsReporter> fetchStatsMembersInjector) {
        return new FetchStatsReporterFactory(fetchStatsMembersInjector);
    }
}
