/*
 * Supplies ProxyController instances to the Dagger graph: get() constructs a new ProxyController
 * and runs the members injector on it, so the returned controller has its fetcher and cache set
 * before anyone calls init().
 */
package net.tornetro.sdk.proxy;

import dagger.MembersInjector;
import dagger.internal.Factory;

public final class ProxyControllerFactory implements Factory<ProxyController> {

    private final MembersInjector<ProxyController> membersInjector;

    public ProxyControllerFactory(MembersInjector<ProxyController> membersInjector) {

        // This is checked only when assertions are enabled.
        assert membersInjector != null;
        this.membersInjector = membersInjector;
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public ProxyController get() {

        ProxyController instance = new ProxyController();
        membersInjector.injectMembers(instance);
        return instance;
  }

    public static Factory<ProxyController> create(
            MembersInjector<ProxyController> membersInjector) {
    return new ProxyControllerFactory(membersInjector);
  }
}
