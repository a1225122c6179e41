/*
 * Adds LastServeTimeTable to the base database setup. The fetch table goes into the list before
 * setupDatabase appends the reports and errors tables, so the tables are created in the order
 * fetch, reports, errors, and all three share one DatabaseUtils.
 */
package net.tornetro.sdk.database;

import android.content.Context;

import java.util.ArrayList;

import javax.inject.Inject;

import net.tornetro.sdk.fetch.LastServeTimeTable;
import net.tornetro.sdk.reports.ActionReportTable;
import net.tornetro.sdk.reports.ErrorsTable;

/**
 * A class that helps with initializing the DB for Fetch.
 */
public class FetchDatabaseInitializer extends BaseDatabaseInitializer {

    private final LastServeTimeTable fetchTable;

    @Inject
    public FetchDatabaseInitializer(final Context context, final ActionReportTable reportsTable,
                                      final ErrorsTable errorsTable, final LastServeTimeTable fetchLastServeFromNetworkTimesTable) {
        super(context, reportsTable, errorsTable);
        fetchTable = fetchLastServeFromNetworkTimesTable;
    }

    @Override
    public void initialize() {
        final ArrayList<DatabaseTable> tables = new ArrayList<>();
        tables.add(fetchTable);
        setupDatabase(tables);
    }

}
