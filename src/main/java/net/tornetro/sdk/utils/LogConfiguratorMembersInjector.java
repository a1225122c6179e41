/*
 * Fills the three injected fields of LogConfigurator, which are clock, configPolicy and logger,
 * from their providers. It takes a value from each provider at every injection. The constructor
 * asserts that each provider is non-null, a check that runs only when assertions are enabled.
 * Injecting into null throws NullPointerException.
 */
package net.tornetro.sdk.utils;

import dagger.MembersInjector;

import javax.inject.Provider;

import net.tornetro.sdk.config.PolicyManager;

public final class LogConfiguratorMembersInjector implements MembersInjector<LogConfigurator> {
	  private final Provider<SystemClock> clockProvider;
	  private final Provider<PolicyManager> configPolicyProvider;
	  private final Provider<Logger> loggerProvider;
	 


	public LogConfiguratorMembersInjector(
	      Provider<SystemClock> clockProvider,
	      Provider<PolicyManager> configPolicyProvider,
	      Provider<Logger> loggerProvider) {  
	    assert clockProvider != null;
	    this.clockProvider = clockProvider;
	    assert configPolicyProvider != null;
	    this.configPolicyProvider = configPolicyProvider;
	    assert loggerProvider != null;
	    this.loggerProvider = loggerProvider;
	  }

	  @Override
	  public void injectMembers(LogConfigurator instance) {
	    if (instance == null) {
	      throw new NullPointerException("Cannot inject members into a null reference");
	    }
	    // These writes reach LogConfigurator's protected and package-private fields because this
	    // class shares its package.
	    instance.clock = clockProvider.get();
	    instance.configPolicy = configPolicyProvider.get();
	    instance.logger = loggerProvider.get();
	  }

	  public static MembersInjector<LogConfigurator> create(
	      Provider<SystemClock> clockProvider,
	      Provider<PolicyManager> configPolicyProvider,
	      Provider<Logger> loggerProvider) {
	    return new LogConfiguratorMembersInjector(clockProvider, configPolicyProvider, loggerProvider);
	  }




}
