package net.tornetro.sdk.cache;

import dagger.MembersInjector;

import javax.inject.Provider;

import net.tornetro.sdk.utils.DeviceInfo;

public final class JpegEntryModifierMembersInjector implements MembersInjector<JpegEntryModifier> {
    private final Provider<DeviceInfo> deviceInfoProvider;

    public JpegEntryModifierMembersInjector(Provider<DeviceInfo> deviceInfoProvider) {
        assert deviceInfoProvider != null;
        this.deviceInfoProvider = deviceInfoProvider;
    }

    @Override
    public void injectMembers(JpegEntryModifier instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        instance.deviceInfo = deviceInfoProvider.get();
    }

    public static MembersInjector<JpegEntryModifier> create(Provider<DeviceInfo> deviceInfoProvider) {
        return new JpegEntryModifierMembersInjector(deviceInfoProvider);
    }
}
