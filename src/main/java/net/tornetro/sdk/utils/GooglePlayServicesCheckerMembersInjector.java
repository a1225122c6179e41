/*
 * Writes the context field of a GooglePlayServicesChecker from its provider, calling get at every
 * injection. A null target throws NullPointerException. The provider is checked only by an assert
 * in the constructor, which runs only when assertions are enabled.
 */
package net.tornetro.sdk.utils;

import android.content.Context;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class GooglePlayServicesCheckerMembersInjector implements MembersInjector<GooglePlayServicesChecker> {
  private final Provider<Context> contextProvider;

  public GooglePlayServicesCheckerMembersInjector(Provider<Context> contextProvider) {  
    assert contextProvider != null;
    this.contextProvider = contextProvider;
  }

  @Override
  public void injectMembers(GooglePlayServicesChecker instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.context = contextProvider.get();
  }

  public static MembersInjector<GooglePlayServicesChecker> create(Provider<Context> contextProvider) {  
    return new GooglePlayServicesCheckerMembersInjector(contextProvider);
  }


 
}
