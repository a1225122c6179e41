/*
 * Builds DownloadFailureTracker instances for Dagger. Each get() call pulls a context, clock,
 * catalog, preferences and power-save checker from their providers and passes them to the
 * tracker's constructor. The constructor and the static create method only store the providers, so
 * no tracker exists until get() is called.
 */
package net.tornetro.sdk.prefetching;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import net.tornetro.sdk.utils.PowerSaveChecker;
import net.tornetro.sdk.utils.SystemClock;
import net.tornetro.sdk.utils.TornetroPreferences;

public final class DownloadFailureTrackerFactory implements Factory<DownloadFailureTracker> {
    private final Provider<Context> contextProvider;

    private final Provider<SystemClock> clockProvider;
    
    private final Provider<PrefetchCatalog> catalogProvider;
    
    private final Provider<TornetroPreferences> prefsProvider;
    
    private final Provider<PowerSaveChecker> dozeMonitorProvider;

    public DownloadFailureTrackerFactory(Provider<Context> contextProvider,
                                         Provider<SystemClock> clockProvider, Provider<PrefetchCatalog> catalogProvider,
                                         Provider<TornetroPreferences> prefsProvider, Provider<PowerSaveChecker> dozeMonitorProvider) {
        // These checks apply only when Java assertions are enabled; otherwise null providers are
        // stored as given.
        assert contextProvider != null;
        this.contextProvider = contextProvider;
        assert clockProvider != null;
        this.clockProvider = clockProvider;
        assert catalogProvider != null;
        this.catalogProvider = catalogProvider;
        assert prefsProvider != null;
        this.prefsProvider = prefsProvider;
        assert dozeMonitorProvider != null;
        this.dozeMonitorProvider = dozeMonitorProvider;
    }

    @Override
    public DownloadFailureTracker get() {
        // get() keeps no instance, so every call yields a new tracker with its own journal handle
        // and a failure map that still needs load().
        return new DownloadFailureTracker(contextProvider.get(), clockProvider.get(), catalogProvider.get(), prefsProvider.get(), dozeMonitorProvider.get());
    }

    public static Factory<DownloadFailureTracker> create(
            Provider<Context> contextProvider, Provider<SystemClock> clockProvider, 
            Provider<PrefetchCatalog> catalogProvider, Provider<TornetroPreferences> prefsProvider, Provider<PowerSaveChecker> dozeMonitorProvider) {
        return new DownloadFailureTrackerFactory(contextProvider, clockProvider, catalogProvider, prefsProvider, dozeMonitorProvider);
    }
}
