/*
 * Fills the injected fields of an ActionReportTable: the ActionTable supertype injector runs
 * first, then sdkInfo is taken from its provider. The static create method only forwards both
 * collaborators to the constructor, which keeps them for later injectMembers calls.
 */
package net.tornetro.sdk.reports;

import dagger.MembersInjector;

import javax.inject.Provider;

import net.tornetro.sdk.config.SdkInfo;

public final class ActionReportTableMembersInjector implements MembersInjector<ActionReportTable> {

    private final MembersInjector<ActionTable> supertypeInjector;
    private final Provider<SdkInfo> sdkInfoProvider;

    public ActionReportTableMembersInjector(MembersInjector<ActionTable> supertypeInjector,
                                            Provider<SdkInfo> sdkInfoProvider) {
        assert supertypeInjector != null;
        this.supertypeInjector = supertypeInjector;
        assert sdkInfoProvider != null;
        this.sdkInfoProvider = sdkInfoProvider;
    }

    @Override
    public void injectMembers(ActionReportTable instance) {
        // A null target is rejected before either injection step runs.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // Supertype fields are set before the subclass field, matching the class hierarchy order.
        supertypeInjector.injectMembers(instance);
        // The provider is asked again on every injectMembers call.
        instance.sdkInfo = sdkInfoProvider.get();
    }

    public static MembersInjector<ActionReportTable> create(MembersInjector<ActionTable> supertypeInjector,
                                                            Provider<SdkInfo> sdkInfoProvider) {
        return new ActionReportTableMembersInjector(supertypeInjector, sdkInfoProvider);
    }
}
