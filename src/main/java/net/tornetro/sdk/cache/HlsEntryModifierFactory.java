package net.tornetro.sdk.cache;

import dagger.internal.Factory;

public enum HlsEntryModifierFactory implements Factory<HlsEntryModifier> {
    INSTANCE;

    @Override
    public HlsEntryModifier get() {
        return new HlsEntryModifier();
    }

    public static Factory<HlsEntryModifier> asFactory() {
        return INSTANCE;
    }
}
