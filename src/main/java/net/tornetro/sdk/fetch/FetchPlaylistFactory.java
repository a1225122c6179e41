/*
 * Dagger factory singleton whose get() returns a new FetchPlaylist each call, so no two callers
 * share a playlist obtained through it.
 */
package net.tornetro.sdk.fetch;

import dagger.internal.Factory;

public enum FetchPlaylistFactory
  implements Factory
{
  INSTANCE;
  
  public FetchPlaylist createPlaylist()
  {
    return new FetchPlaylist();
  }
  
  public static Factory<FetchPlaylist> create()
  {
    return INSTANCE;
  }
  
  @Override
  public Object get()
  {
    return createPlaylist();
  }
}
