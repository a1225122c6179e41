package net.tornetro.sdk.api;

import android.content.Context;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

import net.tornetro.sdk.config.PackageNameProvider;
import net.tornetro.sdk.config.ValueStore;

/**
 * A Dagger module to provide a default implementation of {@link
 * ValueStore}.
 *
 */
@Module
public class ConfigModule {

    /**
     * Singleton: the component keeps a single PackageNameProvider built from the injected context.
     */
    @Provides @Singleton
    ValueStore provideConfigStore(Context context) {
        return new PackageNameProvider(context);
    }
}
