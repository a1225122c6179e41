/*
 * Dagger factory for DebugLogReporter: newInstance takes one value from each of the four providers
 * for the constructor, in the order LogConfigurator, FileLogger, ServiceMapManager, HttpUtil, then
 * runs the members injector on the new object. The static create method and the constructor only
 * keep the injector and providers, and get delegates to newInstance, so every call yields a new
 * reporter.
 */
package net.tornetro.sdk.reports;

import dagger.MembersInjector;
import dagger.internal.Factory;

import javax.inject.Provider;

import net.tornetro.sdk.config.ServiceMapManager;
import net.tornetro.sdk.utils.FileLogger;
import net.tornetro.sdk.utils.HttpUtil;
import net.tornetro.sdk.utils.LogConfigurator;

public final  class DebugLogReporterFactory
    implements Factory {
  private final MembersInjector<DebugLogReporter> membersInjector;
  private final Provider<LogConfigurator> logConfiguratorProvider;
  private final Provider<FileLogger> loggerProvider;
  private final Provider<ServiceMapManager> serviceMapProvider;
  private final Provider<HttpUtil> httpUtilProvider;
  public DebugLogReporterFactory(
      MembersInjector<DebugLogReporter> membersInjector, 
          Provider<LogConfigurator> logConfiguratorProvider, 
          Provider<FileLogger> loggerProvider, 
          Provider<ServiceMapManager> serviceMapProvider, 
          Provider<HttpUtil> httpUtilProvider
  ) {
      
    // The asserts check for null only when assertions are enabled; with them off, a null provider
    // fails with a NullPointerException at the first newInstance call.
    assert membersInjector != null;
    this.membersInjector = membersInjector;  
    assert logConfiguratorProvider != null;
    this.logConfiguratorProvider = logConfiguratorProvider;  
    assert loggerProvider != null;
    this.loggerProvider = loggerProvider;  
    assert serviceMapProvider != null;
    this.serviceMapProvider = serviceMapProvider;  
    assert httpUtilProvider != null;
    this.httpUtilProvider = httpUtilProvider;  
    
  }

  public DebugLogReporter newInstance() {
      
    // Providers are queried in constructor parameter order, once per new instance.
    DebugLogReporter instance = new DebugLogReporter(logConfiguratorProvider.get(), loggerProvider.get(), serviceMapProvider.get(), httpUtilProvider.get()
    );
    // Members injection runs after the constructor has finished, so the constructor cannot rely on
    // fields set here.
    membersInjector.injectMembers(instance);
    return instance;
    
  }


  public static Factory<DebugLogReporter> create(MembersInjector<DebugLogReporter> membersInjector, 
          Provider<LogConfigurator> logConfiguratorProvider, 
          Provider<FileLogger> loggerProvider, 
          Provider<ServiceMapManager> serviceMapProvider, 
          Provider<HttpUtil> httpUtilProvider
  ) {
      
    return new DebugLogReporterFactory(membersInjector, logConfiguratorProvider, loggerProvider, serviceMapProvider, httpUtilProvider);
    
  }

  @Override
  public Object get() {
    return newInstance(); 
  }
}
