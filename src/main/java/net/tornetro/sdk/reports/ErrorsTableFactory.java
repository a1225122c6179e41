/*
 * Dagger factory for ErrorsTable. Each get call creates a new table with the no-argument
 * constructor, then applies the members injector before returning it.
 */
package net.tornetro.sdk.reports;

import dagger.MembersInjector;
import dagger.internal.Factory;

public final class ErrorsTableFactory implements Factory<ErrorsTable> {
  private final MembersInjector<ErrorsTable> membersInjector;

  public ErrorsTableFactory(MembersInjector<ErrorsTable> membersInjector) {  
    // Checked only when assertions are enabled.
    assert membersInjector != null;
    this.membersInjector = membersInjector;
  }

  @Override
  public ErrorsTable get() {
    ErrorsTable instance = new ErrorsTable();
    membersInjector.injectMembers(instance);
    return instance;
  }

  public static Factory<ErrorsTable> create(MembersInjector<ErrorsTable> membersInjector) {  
    return new ErrorsTableFactory(membersInjector);
  }
}
