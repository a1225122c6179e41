/*
 * Collects the SDK's database tables, always adding the reports and errors tables, and builds one
 * SdkDatabaseHelper over them named "tornetro_sdk_DB". Every table then receives the same
 * DatabaseUtils. Subclasses add their own tables by passing a pre-filled list to setupDatabase.
 */
package net.tornetro.sdk.database;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.tornetro.sdk.reports.ActionReportTable;
import net.tornetro.sdk.reports.ErrorsTable;

/**
 * A class that helps with initializing the DB.
 */
@Singleton
public class BaseDatabaseInitializer implements DatabaseInitializer {

    protected final Context context;
    private final ActionReportTable reportsTable;
    private final ErrorsTable errorsTable;

    @Inject
    public BaseDatabaseInitializer(final Context context, final ActionReportTable reportsTable,
                                   final ErrorsTable errorsTable) {
        this.context = context;
        this.reportsTable = reportsTable;
        this.errorsTable = errorsTable;
    }

    /**
     * The given list is changed in place and kept by the helper as its table set, so the tables
     * are created in list order, with any caller-supplied tables first.
     */
    protected void setupDatabase(final List<DatabaseTable> tables) {
        tables.add(reportsTable);
        tables.add(errorsTable);

        // Only the helper object is built here; SQLiteOpenHelper opens or creates the file later,
        // when DatabaseUtils first asks for a database.
        final SdkDatabaseHelper dbHelper = new SdkDatabaseHelper(context, tables, "tornetro_sdk_DB");
        final DatabaseUtils dbUtils = new DatabaseUtils(dbHelper);
        for (final DatabaseTable table : tables) {
            table.setDbUtils(dbUtils);
        }
    }

    @Override
    public void initialize() {
        setupDatabase(new ArrayList<DatabaseTable>());
    }
}
