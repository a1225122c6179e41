/*
 * Declares the provider method that builds the fetch-aware DatabaseInitializer from a Context and
 * the report, error and last-serve-time tables; CacheStorageFactory calls it on every get.
 */
package net.tornetro.sdk.api;

import android.content.Context;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

import net.tornetro.sdk.database.DatabaseInitializer;
import net.tornetro.sdk.database.FetchDatabaseInitializer;
import net.tornetro.sdk.fetch.LastServeTimeTable;
import net.tornetro.sdk.reports.ActionReportTable;
import net.tornetro.sdk.reports.ErrorsTable;

/**
 * A Dagger module to provide an implementation of {@link
 * DatabaseInitializer}.
 *
 */
@Module
public class CacheStorageModule {

    @Provides @Singleton
    DatabaseInitializer provideCacheStore(Context context, ActionReportTable reportsTable,
                                          ErrorsTable errorsTable,
                                          LastServeTimeTable fetchLastServeFromNetworkTimesTable) {
        return new FetchDatabaseInitializer(context, reportsTable, errorsTable,
                fetchLastServeFromNetworkTimesTable);
    }
}
