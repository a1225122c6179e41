package net.tornetro.sdk.prefetching;

import dagger.MembersInjector;
import dagger.internal.Factory;

public final class PrefetcherFactory implements Factory<Prefetcher> {
    private final MembersInjector<Prefetcher> membersInjector;

    public PrefetcherFactory(MembersInjector<Prefetcher> membersInjector) {
        assert membersInjector != null;
        this.membersInjector = membersInjector;
    }

    @Override
    public Prefetcher get() {
        Prefetcher instance = new Prefetcher();
        membersInjector.injectMembers(instance);
        return instance;
    }

    public static Factory<Prefetcher> create(MembersInjector<Prefetcher> membersInjector) {
        return new PrefetcherFactory(membersInjector);
    }
}
