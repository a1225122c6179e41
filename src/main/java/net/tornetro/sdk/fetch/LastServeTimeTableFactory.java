/*
 * Dagger factory singleton whose get() builds a new LastServeTimeTable each time it is called.
 */
package net.tornetro.sdk.fetch;

import dagger.internal.Factory;

public enum LastServeTimeTableFactory
  implements Factory
{
  INSTANCE;
  
  public LastServeTimeTable createTable()
  {
    return new LastServeTimeTable();
  }
  
  public static Factory<LastServeTimeTable> create()
  {
    return INSTANCE;
  }
  
  @Override
  public Object get()
  {
    return createTable();
  }
}
