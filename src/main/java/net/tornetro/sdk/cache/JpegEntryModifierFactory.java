package net.tornetro.sdk.cache;

import dagger.MembersInjector;
import dagger.internal.Factory;

public final class JpegEntryModifierFactory implements Factory<JpegEntryModifier> {
    private final MembersInjector<JpegEntryModifier> membersInjector;

    public JpegEntryModifierFactory(MembersInjector<JpegEntryModifier> membersInjector) {
        assert membersInjector != null;
        this.membersInjector = membersInjector;
    }

    @Override
    public JpegEntryModifier get() {
        JpegEntryModifier instance = new JpegEntryModifier();
        membersInjector.injectMembers(instance);
        return instance;
    }

    public static Factory<JpegEntryModifier> create(MembersInjector<JpegEntryModifier> membersInjector) {
        return new JpegEntryModifierFactory(membersInjector);
    }
}
