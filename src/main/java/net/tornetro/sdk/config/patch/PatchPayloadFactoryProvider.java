/*
 * Dagger factory for PatchPayloadFactory held in a one-value enum; each get call builds a new,
 * separate PatchPayloadFactory.
 */
package net.tornetro.sdk.config.patch;

import dagger.internal.Factory;

public enum PatchPayloadFactoryProvider implements Factory<PatchPayloadFactory>{
    INSTANCE;
    public PatchPayloadFactory create() {
        return new PatchPayloadFactory();
    }

    public static Factory<PatchPayloadFactory> asFactory() {
        return INSTANCE;
    }

    @Override
    public PatchPayloadFactory get() {
        return create();
    }
}
