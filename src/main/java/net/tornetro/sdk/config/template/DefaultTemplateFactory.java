/*
 * Dagger factory that builds a DefaultTemplate from four providers and then runs its members
 * injector. Each get call yields a new instance, passing provider results in the constructor's
 * order: install id, value store, device info, SDK info. populate is not called here, so the
 * template's placeholders stay empty until it is.
 */
package net.tornetro.sdk.config.template;

import dagger.MembersInjector;
import dagger.internal.Factory;

import javax.inject.Provider;

import net.tornetro.sdk.config.InstallIdProvider;
import net.tornetro.sdk.config.SdkInfo;
import net.tornetro.sdk.config.ValueStore;
import net.tornetro.sdk.utils.DeviceInfo;

public final class DefaultTemplateFactory implements Factory<DefaultTemplate> {
    private final MembersInjector<DefaultTemplate> membersInjector;

    /**
     * Each provider is asked again on every create, so whether arguments are shared depends on the
     * provider's own scoping.
     */
    private final Provider<InstallIdProvider> userProfileProvider;

    private final Provider<ValueStore> publisherInfoProvider;

    private final Provider<DeviceInfo> deviceInfoProvider;

    private final Provider<SdkInfo> sdkInfoProvider;

    /**
     * The null checks rely on assert, so they run only when the JVM has assertions enabled.
     */
    public DefaultTemplateFactory(
            MembersInjector<DefaultTemplate> membersInjector,
            Provider<InstallIdProvider>  userProfileProvider,
            Provider<ValueStore>  publisherInfoProvider,
            Provider<DeviceInfo>  deviceInfoProvider,
            Provider<SdkInfo>  sdkInfoProvider) {
        assert membersInjector != null;
        this.membersInjector = membersInjector;
        assert userProfileProvider != null;
        this.userProfileProvider = userProfileProvider;
        assert publisherInfoProvider != null;
        this.publisherInfoProvider = publisherInfoProvider;
        assert deviceInfoProvider != null;
        this.deviceInfoProvider = deviceInfoProvider;
        assert sdkInfoProvider != null;
        this.sdkInfoProvider = sdkInfoProvider;
    }

    public DefaultTemplate create() {
        DefaultTemplate instance =
                new DefaultTemplate(
                        userProfileProvider.get(),
                        publisherInfoProvider.get(),
                        deviceInfoProvider.get(),
                        sdkInfoProvider.get());
        // Members injection runs after construction, so injected fields are set only once the
        // constructor has finished.
        membersInjector.injectMembers(instance);
        return instance;
    }

    /**
     * Static entry point, the same as calling the constructor with the same five arguments.
     */
    public static Factory<DefaultTemplate> newFactory(
            MembersInjector<DefaultTemplate> membersInjector,
            Provider<InstallIdProvider> userProfileProvider,
            Provider<ValueStore> publisherInfoProvider,
            Provider<DeviceInfo> deviceInfoProvider,
            Provider<SdkInfo> sdkInfoProvider
    ) {
        return new DefaultTemplateFactory(membersInjector,
                userProfileProvider,
                publisherInfoProvider,
                deviceInfoProvider,
                sdkInfoProvider);
    }

    @Override
    public DefaultTemplate get() {
        return create();
    }
}
