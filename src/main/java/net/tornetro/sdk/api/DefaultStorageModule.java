/*
 * Supplies the basic DatabaseInitializer, a BaseDatabaseInitializer over the report and error
 * tables, in singleton scope; the method is protected, so a subclass can override it to return
 * another initializer.
 */
package net.tornetro.sdk.api;

import android.content.Context;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

import net.tornetro.sdk.database.BaseDatabaseInitializer;
import net.tornetro.sdk.database.DatabaseInitializer;
import net.tornetro.sdk.reports.ActionReportTable;
import net.tornetro.sdk.reports.ErrorsTable;

/**
 * A Dagger module to provide a default implementation of {@link
 * DatabaseInitializer}.
 *
 */
@Module
public class DefaultStorageModule {

    @Provides @Singleton
    protected DatabaseInitializer provideDefaultStore(Context context, ActionReportTable reportsTable, ErrorsTable errorsTable) {
        return new BaseDatabaseInitializer(context, reportsTable, errorsTable);
    }
}
