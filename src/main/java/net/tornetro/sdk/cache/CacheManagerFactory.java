/*
 * Builds CacheManager instances for dependency injection. Each call to get or create constructs a
 * new manager with its no-argument constructor, then has the supplied members injector fill in the
 * injected fields.
 */
package net.tornetro.sdk.cache;

import dagger.MembersInjector;
import dagger.internal.Factory;

public final class CacheManagerFactory implements Factory<CacheManager> {
    private final MembersInjector<CacheManager> membersInjector;

    public CacheManagerFactory(MembersInjector<CacheManager> membersInjector) {
        // The assert is checked only when Java assertions are enabled.
        assert membersInjector != null;
        this.membersInjector = membersInjector;
    }

    public CacheManager create() {
        CacheManager instance = new CacheManager();
        membersInjector.injectMembers(instance);
        return instance;
    }

    public static Factory<CacheManager> create(MembersInjector<CacheManager> membersInjector) {
        return new CacheManagerFactory(membersInjector);
    }

    @Override
    public CacheManager get() {
        return create();
    }
}
