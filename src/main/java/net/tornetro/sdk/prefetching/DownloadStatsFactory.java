package net.tornetro.sdk.prefetching;

import dagger.MembersInjector;
import dagger.internal.Factory;

public final class DownloadStatsFactory implements Factory<DownloadStats> {
    private final MembersInjector<DownloadStats> membersInjector;

    public DownloadStatsFactory(MembersInjector<DownloadStats> membersInjector) {
        assert membersInjector != null;
        this.membersInjector = membersInjector;
    }

    @Override
    public DownloadStats get() {
        DownloadStats instance = new DownloadStats();
        membersInjector.injectMembers(instance);
        return instance;
    }

    public static Factory<DownloadStats> create(MembersInjector<DownloadStats> membersInjector) {
        return new DownloadStatsFactory(membersInjector);
    }
}
