/*
 * Builds SdkVersionTracker from two providers. Each get call asks both providers for their values
 * and constructs a new tracker; nothing is cached here.
 */
package net.tornetro.sdk.utils.versions;

import dagger.internal.Factory;

import javax.inject.Provider;

import net.tornetro.sdk.config.SdkInfo;
import net.tornetro.sdk.utils.TornetroPreferences;

public final class SdkVersionTrackerFactory
    implements Factory<SdkVersionTracker> {
    private final Provider<SdkInfo> sdkInfoProvider;
    private final Provider<TornetroPreferences> prefsProvider;

    public SdkVersionTrackerFactory(
            Provider<SdkInfo> sdkInfoProvider,
            Provider<TornetroPreferences> prefsProvider) {
        // These checks run only with assertions enabled; otherwise a null provider surfaces as a
        // NullPointerException on the first get call.
        assert sdkInfoProvider != null;
        this.sdkInfoProvider = sdkInfoProvider;
        assert prefsProvider != null;
        this.prefsProvider = prefsProvider;
    }

    @Override
    public SdkVersionTracker get() {
        return createInstance();
    }

    public SdkVersionTracker createInstance() {
        return new SdkVersionTracker(
                sdkInfoProvider.get(),
                prefsProvider.get());
    }

    /**
     * Static shortcut equivalent to the constructor.
     */
    public static Factory<SdkVersionTracker> create(
            Provider<SdkInfo> sdkInfoProvider,
            Provider<TornetroPreferences> prefsProvider) {
        return new SdkVersionTrackerFactory(sdkInfoProvider, prefsProvider);
    }

}
