/*
 * Produces a DatabaseInitializer through DefaultStorageModule.provideDefaultStore, which builds a
 * BaseDatabaseInitializer from a Context and the report and error tables. Unlike
 * CacheStorageFactory, it takes no last-serve-time table. Each get reads all three providers
 * afresh and calls the module again, and a null result raises NullPointerException with Dagger's
 * standard message.
 */
package net.tornetro.sdk.api;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import net.tornetro.sdk.database.DatabaseInitializer;
import net.tornetro.sdk.reports.ActionReportTable;
import net.tornetro.sdk.reports.ErrorsTable;

public final class DefaultStorageFactory implements Factory<DatabaseInitializer> {
  private final DefaultStorageModule module;
  private final Provider<Context> contextProvider;
  private final Provider<ActionReportTable> reportsTableProvider;
  private final Provider<ErrorsTable> errorsTableProvider;

  public DefaultStorageFactory(
      DefaultStorageModule module,
      Provider<Context> contextProvider,
      Provider<ActionReportTable> reportsTableProvider,
      Provider<ErrorsTable> errorsTableProvider) {
    // As in the other factories, these asserts check only when assertions are enabled.
    assert module != null;
    this.module = module;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
    assert reportsTableProvider != null;
    this.reportsTableProvider = reportsTableProvider;
    assert errorsTableProvider != null;
    this.errorsTableProvider = errorsTableProvider;
  }

  @Override
  public DatabaseInitializer get() {  
    // The arguments follow the module method's order: context, reports table, errors table.
    DatabaseInitializer provided = module.provideDefaultStore(
        contextProvider.get(), reportsTableProvider.get(), errorsTableProvider.get());  
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  /**
   * Static entry point that delegates directly to the constructor.
   */
  public static Factory<DatabaseInitializer> create(
      DefaultStorageModule module,
      Provider<Context> contextProvider,
      Provider<ActionReportTable> reportsTableProvider,
      Provider<ErrorsTable> errorsTableProvider) {  
    return new DefaultStorageFactory(module, contextProvider, reportsTableProvider, errorsTableProvider);
  }
}
