/*
 * Enum-singleton Dagger factory for TornetroSslConfigurator. Each get call constructs a new
 * configurator, and any singleton scoping is applied outside this class.
 */
package net.tornetro.sdk.utils;

import dagger.internal.Factory;

public enum TornetroSslConfiguratorFactory implements Factory<TornetroSslConfigurator> {
    INSTANCE;

    public TornetroSslConfigurator create() {
        return new TornetroSslConfigurator();
    }

    public static Factory<TornetroSslConfigurator> asFactory() {
        return INSTANCE;
    }

    @Override
    public TornetroSslConfigurator get() {
        return create();
    }
}
