/*
 * Builds HlsDownloader objects for dagger by calling the no-argument constructor and then passing
 * the object to the members injector, so every @Inject field is set before the object is returned;
 * get() takes the same path.
 */
package net.tornetro.sdk.utils.hls;

import dagger.MembersInjector;
import dagger.internal.Factory;

public final class HlsDownloaderFactory implements Factory {
  private final MembersInjector<HlsDownloader> membersInjector;
  public HlsDownloaderFactory(MembersInjector<HlsDownloader> membersInjector) {  
    assert membersInjector != null;
    this.membersInjector = membersInjector;
  }

  public HlsDownloader createInstance() {
    HlsDownloader instance = new HlsDownloader();
    // Without this step cache, fetcher, catalog and entryModifier would stay null.
    membersInjector.injectMembers(instance);
    return instance;
  }

  public static dagger.internal.Factory<HlsDownloader> create(MembersInjector<HlsDownloader> membersInjector) {
    return new HlsDownloaderFactory(membersInjector);  
  }
  
  @Override
  public Object get(){
    return this.createInstance();
  }

}
