package net.tornetro.sdk.prefetching;

import dagger.MembersInjector;
import dagger.internal.Factory;

public final class PrefetcherRetriesFactory implements Factory<PrefetcherRetries> {
    private final MembersInjector<PrefetcherRetries> membersInjector;

    public PrefetcherRetriesFactory(MembersInjector<PrefetcherRetries> membersInjector) {
        assert membersInjector != null;
        this.membersInjector = membersInjector;
    }

    @Override
    public PrefetcherRetries get() {
        PrefetcherRetries instance = new PrefetcherRetries();
        membersInjector.injectMembers(instance);
        return instance;
    }

    public static Factory<PrefetcherRetries> create(MembersInjector<PrefetcherRetries> membersInjector) {
        return new PrefetcherRetriesFactory(membersInjector);
    }
}
