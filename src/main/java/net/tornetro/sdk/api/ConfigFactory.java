/*
 * Connects Dagger to ConfigModule.provideConfigStore. Each get asks the context provider for a
 * Context, passes it to the module, and returns the ValueStore it gets back. A null result throws
 * NullPointerException, and create only wraps the constructor.
 */
package net.tornetro.sdk.api;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import net.tornetro.sdk.config.ValueStore;

public final class ConfigFactory implements Factory<ValueStore> {
  private final ConfigModule module;
  private final Provider<Context> contextProvider;

  public ConfigFactory(
      ConfigModule module,
      Provider<Context> contextProvider) {
    // These null checks are asserts, so they have no effect when assertions are disabled.
    assert module != null;
    this.module = module;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
  }

  @Override
  public ValueStore get() {  
    ValueStore provided = module.provideConfigStore(
        contextProvider.get());  
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<ValueStore> create(
      ConfigModule module,
      Provider<Context> contextProvider) {  
    return new ConfigFactory(module, contextProvider);
  }
}
