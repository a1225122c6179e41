/*
 * Supplies Preloader instances to the Dagger graph: get() constructs a new Preloader and passes it
 * through the members injector, so the returned object already has its injected fields filled.
 */
package net.tornetro.sdk.preload;

import dagger.MembersInjector;
import dagger.internal.Factory;

public final class PreloaderFactory implements Factory<Preloader> {

    private final MembersInjector<Preloader> membersInjector;

    public PreloaderFactory(MembersInjector<Preloader> membersInjector) {

        // This is checked only when the JVM runs with assertions enabled.
        assert membersInjector != null;
        this.membersInjector = membersInjector;
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public Preloader get() {

        Preloader instance = new Preloader();
        membersInjector.injectMembers(instance);
        return instance;
  }

    public static Factory<Preloader> create(
            MembersInjector<Preloader> membersInjector) {
    return new PreloaderFactory(membersInjector);
  }
}
