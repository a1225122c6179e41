package net.tornetro.sdk.cache;

import dagger.MembersInjector;

import javax.inject.Provider;

import net.tornetro.sdk.config.PolicyManager;
import net.tornetro.sdk.config.SdkInfo;

public final class CatalogItemUrlModifierMembersInjector implements MembersInjector<CatalogItemUrlModifier> {
    private final Provider<PolicyManager> policyProvider;
    private final Provider<SdkInfo> sdkInfoProvider;

    public CatalogItemUrlModifierMembersInjector(Provider<PolicyManager> policyProvider, Provider<SdkInfo> sdkInfoProvider) {
        assert policyProvider != null;
        this.policyProvider = policyProvider;
        assert sdkInfoProvider != null;
        this.sdkInfoProvider = sdkInfoProvider;
    }

    @Override
    public void injectMembers(CatalogItemUrlModifier instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        instance.policy = policyProvider.get();
        instance.sdkInfo = sdkInfoProvider.get();
    }

    public static MembersInjector<CatalogItemUrlModifier> create(Provider<PolicyManager> policyProvider, Provider<SdkInfo> sdkInfoProvider) {
        return new CatalogItemUrlModifierMembersInjector(policyProvider, sdkInfoProvider);
    }
}
