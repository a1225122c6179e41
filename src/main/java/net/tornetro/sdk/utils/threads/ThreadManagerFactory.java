/*
 * Provides ThreadManager instances: each get call constructs a new one and hands it to the members
 * injector, so its fields are filled before it is returned.
 */
package net.tornetro.sdk.utils.threads;

import dagger.MembersInjector;
import dagger.internal.Factory;

public final class ThreadManagerFactory
    implements Factory<ThreadManager> {
    private final MembersInjector<ThreadManager> membersInjector;

    public ThreadManagerFactory(MembersInjector<ThreadManager> membersInjector) {
        // Checked only when assertions are enabled; otherwise a null injector fails later, in
        // createInstance.
        assert membersInjector != null;
        this.membersInjector = membersInjector;
    }

    @Override
    public ThreadManager get() {
        return createInstance();
    }

    public ThreadManager createInstance() {
        ThreadManager instance = new ThreadManager();
        membersInjector.injectMembers(instance);
        return instance;
    }

    public static Factory<ThreadManager> create(
            MembersInjector<ThreadManager> membersInjector) {
        return new ThreadManagerFactory(membersInjector);
    }

}
