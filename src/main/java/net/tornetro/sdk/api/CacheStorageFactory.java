/*
 * Supplies a DatabaseInitializer by taking a Context and three table objects from their providers
 * and passing them to CacheStorageModule.provideCacheStore. The constructor and the static create
 * method only store the module and the providers. Each get call reads every provider again and
 * calls the module again, so this class keeps no instance of its own. If the module returns null,
 * get throws instead of passing the null on.
 */
package net.tornetro.sdk.api;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import net.tornetro.sdk.database.DatabaseInitializer;
import net.tornetro.sdk.fetch.LastServeTimeTable;
import net.tornetro.sdk.reports.ActionReportTable;
import net.tornetro.sdk.reports.ErrorsTable;

public final class CacheStorageFactory implements Factory<DatabaseInitializer> {
  private final CacheStorageModule module;
  private final Provider<Context> contextProvider;
  private final Provider<ActionReportTable> reportsTableProvider;
  private final Provider<ErrorsTable> errorsTableProvider;
  private final Provider<LastServeTimeTable> fetchTimesProvider;

  public CacheStorageFactory(
      CacheStorageModule module,
      Provider<Context> contextProvider,
      Provider<ActionReportTable> reportsTableProvider,
      Provider<ErrorsTable> errorsTableProvider,
      Provider<LastServeTimeTable> fetchTimesProvider) {
    // These asserts check only when Java assertions are enabled; otherwise a null argument is
    // stored and fails later, inside get.
    assert module != null;
    this.module = module;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
    assert reportsTableProvider != null;
    this.reportsTableProvider = reportsTableProvider;
    assert errorsTableProvider != null;
    this.errorsTableProvider = errorsTableProvider;
    assert fetchTimesProvider != null;
    this.fetchTimesProvider = fetchTimesProvider;
  }

  @Override
  public DatabaseInitializer get() {  
    // The providers are read in the module method's parameter order: context, reports table,
    // errors table, last-serve-time table.
    DatabaseInitializer provided = module.provideCacheStore(
        contextProvider.get(), reportsTableProvider.get(), errorsTableProvider.get(), fetchTimesProvider.get());  
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<DatabaseInitializer> create(
      CacheStorageModule module,
      Provider<Context> contextProvider,
      Provider<ActionReportTable> reportsTableProvider,
      Provider<ErrorsTable> errorsTableProvider,
      Provider<LastServeTimeTable> fetchTimesProvider) {  
    return new CacheStorageFactory(module, contextProvider, reportsTableProvider, errorsTableProvider, fetchTimesProvider);
  }
}
