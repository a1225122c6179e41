/*
 * Supplies ViewerTabKeeper instances for Dagger by constructing one and then running the members
 * injector on it.
 */
package net.tornetro.sdk.viewer;

import dagger.MembersInjector;
import dagger.internal.Factory;

public final class ViewerTabKeeperFactory implements Factory<ViewerTabKeeper> {
  private final MembersInjector<ViewerTabKeeper> membersInjector;

  public ViewerTabKeeperFactory(MembersInjector<ViewerTabKeeper> membersInjector) {
    assert membersInjector != null;
    this.membersInjector = membersInjector;
  }

  @Override
  public ViewerTabKeeper get() {
    ViewerTabKeeper instance = new ViewerTabKeeper();
    // Fills the @Inject fields after construction, since the constructor takes no arguments and
    // sets none of them.
    membersInjector.injectMembers(instance);
    return instance;
  }

  public static Factory<ViewerTabKeeper> create(
      MembersInjector<ViewerTabKeeper> membersInjector) {
    return new ViewerTabKeeperFactory(membersInjector);
  }
}
