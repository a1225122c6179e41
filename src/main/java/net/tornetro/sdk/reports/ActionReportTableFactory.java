/*
 * Dagger factory that builds an ActionReportTable with its no-argument constructor, then passes it
 * to the members injector so sdkInfo is filled before it is returned.
 */
package net.tornetro.sdk.reports;

import dagger.MembersInjector;
import dagger.internal.Factory;

public final  class ActionReportTableFactory
    implements Factory {
  private final MembersInjector<ActionReportTable> membersInjector;
  public ActionReportTableFactory(
      MembersInjector<ActionReportTable> membersInjector
  ) {
      
    assert membersInjector != null;
    this.membersInjector = membersInjector;  
    
  }

  public ActionReportTable newInstance() {
      
    ActionReportTable instance = new ActionReportTable();
    // Without this step sdkInfo stays null and getRowLimit would throw a NullPointerException.
    membersInjector.injectMembers(instance);
    return instance;
    
  }


  public static Factory<ActionReportTable> create(MembersInjector<ActionReportTable> membersInjector) {
      
    return new ActionReportTableFactory(membersInjector);
    
  }

  @Override
  public Object get() {
    // Each call builds a new instance; nothing is cached here.
    return newInstance(); 
  }
}
