package net.tornetro.sdk.cache;

import dagger.internal.Factory;

public enum OoyalaAuthEntryModifierFactory implements Factory<OoyalaAuthEntryModifier> {
    INSTANCE;

    @Override
    public OoyalaAuthEntryModifier get() {
        return new OoyalaAuthEntryModifier();
    }

    public static Factory<OoyalaAuthEntryModifier> asFactory() {
        return INSTANCE;
    }
}
