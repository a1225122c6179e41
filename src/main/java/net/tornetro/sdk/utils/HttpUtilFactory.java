/*
 * Dependency-injection factory for HttpUtil. Each get pulls the clock and the SSL configurator
 * from their providers and builds a new HttpUtil with them.
 */
package net.tornetro.sdk.utils;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class HttpUtilFactory implements Factory {
  private final Provider<SystemClock> clockProvider;

  private final Provider<TornetroSslConfigurator> serverCertificateProvider;

  public HttpUtilFactory(Provider<SystemClock> clockProvider, Provider<TornetroSslConfigurator> serverCertificateProvider) {  
    // These null checks run only when the JVM has assertions enabled.
    assert clockProvider != null;
    this.clockProvider = clockProvider;  
    assert serverCertificateProvider != null;
    this.serverCertificateProvider = serverCertificateProvider;
  }

  public HttpUtil createInstance() {    return new HttpUtil(clockProvider.get(), serverCertificateProvider.get());
  }

  /**
   * Static entry point that forwards to the constructor.
   */
  public static Factory<HttpUtil> create(Provider<SystemClock> clockProvider, Provider<TornetroSslConfigurator> serverCertificateProvider) {    return new HttpUtilFactory(clockProvider, serverCertificateProvider);
  }

@Override public Object get() { 
    return createInstance();
  }
}
