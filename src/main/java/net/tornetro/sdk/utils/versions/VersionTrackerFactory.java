/*
 * Builds VersionTracker from three providers, asking each for its value on every get call and
 * constructing a new tracker each time. The VersionTracker constructor reads the package version
 * code, so any get call can throw IllegalStateException if the own package is not found.
 */
package net.tornetro.sdk.utils.versions;

import android.content.Context;
import android.content.pm.PackageManager;

import dagger.internal.Factory;

import javax.inject.Provider;

import net.tornetro.sdk.utils.TornetroPreferences;

public final class VersionTrackerFactory
    implements Factory<VersionTracker> {
    private final Provider<PackageManager> packageManagerProvider;
    private final Provider<Context> contextProvider;
    private final Provider<TornetroPreferences> prefsProvider;

    public VersionTrackerFactory(
            Provider<PackageManager> packageManagerProvider,
            Provider<Context> contextProvider,
            Provider<TornetroPreferences> prefsProvider) {
        // These null checks apply only with assertions enabled.
        assert packageManagerProvider != null;
        this.packageManagerProvider = packageManagerProvider;
        assert contextProvider != null;
        this.contextProvider = contextProvider;
        assert prefsProvider != null;
        this.prefsProvider = prefsProvider;
    }

    @Override
    public VersionTracker get() {
        return createInstance();
    }

    public VersionTracker createInstance() {
        // Argument order must match the constructor: package manager, context, preferences.
        return new VersionTracker(
                packageManagerProvider.get(),
                contextProvider.get(),
                prefsProvider.get());
    }

    public static Factory<VersionTracker> create(
            Provider<PackageManager> packageManagerProvider,
            Provider<Context> contextProvider,
            Provider<TornetroPreferences> prefsProvider) {
        // Static shortcut equivalent to the constructor.
        return new VersionTrackerFactory(packageManagerProvider, contextProvider, prefsProvider);
    }

}
