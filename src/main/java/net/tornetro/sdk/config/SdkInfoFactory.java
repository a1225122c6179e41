/*
 * A single-constant enum factory that builds a new SdkInfo on every get call and needs no
 * dependencies.
 */
package net.tornetro.sdk.config;

import dagger.internal.Factory;

public enum SdkInfoFactory implements Factory<SdkInfo> {
  INSTANCE;

  @Override
  public SdkInfo get() {  
    return createInstance();
  }

  public SdkInfo createInstance() {
    return new SdkInfo();
  }

  public static Factory<SdkInfo> create() {  
    return INSTANCE;
  }
}
