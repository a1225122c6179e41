package net.tornetro.sdk.prefetching;

import dagger.MembersInjector;

import javax.inject.Provider;

import net.tornetro.sdk.config.SdkInfo;
import net.tornetro.sdk.utils.DeviceInfo;
import net.tornetro.sdk.utils.PowerSaveChecker;
import net.tornetro.sdk.utils.SystemClock;
import net.tornetro.sdk.utils.TornetroPreferences;

public final class DownloadStatsMembersInjector implements MembersInjector<DownloadStats> {
    private final Provider<SystemClock> clockProvider;

    private final Provider<DeviceInfo> deviceInfoProvider;

    private final Provider<TornetroPreferences> prefsProvider;

    private final Provider<SdkInfo> sdkInfoProvider;

    private final Provider<PowerSaveChecker> powerSaveCheckerProvider;

    public DownloadStatsMembersInjector(Provider<SystemClock> clockProvider, Provider<DeviceInfo> deviceInfoProvider,
                                        Provider<TornetroPreferences> prefsProvider, Provider<SdkInfo> sdkInfoProvider,
                                        Provider<PowerSaveChecker> powerSaveCheckerProvider) {
        assert clockProvider != null;
        this.clockProvider = clockProvider;
        assert deviceInfoProvider != null;
        this.deviceInfoProvider = deviceInfoProvider;
        assert prefsProvider != null;
        this.prefsProvider = prefsProvider;
        assert sdkInfoProvider != null;
        this.sdkInfoProvider = sdkInfoProvider;
        assert powerSaveCheckerProvider != null;
        this.powerSaveCheckerProvider = powerSaveCheckerProvider;
    }

    @Override
    public void injectMembers(DownloadStats instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        instance.clock = clockProvider.get();
        instance.deviceInfo = deviceInfoProvider.get();
        instance.prefs = prefsProvider.get();
        instance.sdkInfo = sdkInfoProvider.get();
        instance.powerSaveChecker = powerSaveCheckerProvider.get();
    }

    public static MembersInjector<DownloadStats> create(
            Provider<SystemClock> clockProvider, Provider<DeviceInfo> deviceInfoProvider,
            Provider<TornetroPreferences> prefsProvider, Provider<SdkInfo> sdkInfoProvider,
            Provider<PowerSaveChecker> powerSaveCheckerProvider) {
        return new DownloadStatsMembersInjector(clockProvider, deviceInfoProvider, prefsProvider, sdkInfoProvider,
                powerSaveCheckerProvider);
    }
}
