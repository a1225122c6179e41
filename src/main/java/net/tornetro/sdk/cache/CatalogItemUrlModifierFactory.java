package net.tornetro.sdk.cache;

import dagger.MembersInjector;
import dagger.internal.Factory;

public final class CatalogItemUrlModifierFactory implements Factory<CatalogItemUrlModifier> {
    private final MembersInjector<CatalogItemUrlModifier> membersInjector;

    public CatalogItemUrlModifierFactory(MembersInjector<CatalogItemUrlModifier> membersInjector) {
        assert membersInjector != null;
        this.membersInjector = membersInjector;
    }

    @Override
    public CatalogItemUrlModifier get() {
        CatalogItemUrlModifier instance = new CatalogItemUrlModifier();
        membersInjector.injectMembers(instance);
        return instance;
    }

    public static Factory<CatalogItemUrlModifier> create(MembersInjector<CatalogItemUrlModifier> membersInjector) {
        return new CatalogItemUrlModifierFactory(membersInjector);
    }
}
