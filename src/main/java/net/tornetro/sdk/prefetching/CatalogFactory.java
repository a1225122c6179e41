/*
 * Builds PrefetchCatalog instances for Dagger. Each get() call constructs a new catalog and has
 * the members injector fill its dependency fields before returning it.
 */
package net.tornetro.sdk.prefetching;

import dagger.MembersInjector;
import dagger.internal.Factory;

public final class CatalogFactory implements Factory<PrefetchCatalog> {
    private final MembersInjector<PrefetchCatalog> catalogMembersInjector;

    public CatalogFactory(MembersInjector<PrefetchCatalog> catalogMembersInjector) {
        assert catalogMembersInjector != null;
        this.catalogMembersInjector = catalogMembersInjector;
    }

    @Override
    public PrefetchCatalog get() {
        PrefetchCatalog instance = new PrefetchCatalog();
        // Injection runs after the constructor, so the catalog's constructor cannot rely on these
        // fields.
        catalogMembersInjector.injectMembers(instance);
        return instance;
    }

    public static Factory<PrefetchCatalog> create(
            MembersInjector<PrefetchCatalog> catalogMembersInjector) {
        return new CatalogFactory(catalogMembersInjector);
    }
}
