package net.tornetro.sdk.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * Modules should implement the {@link net.tornetro.sdk.database.DatabaseTable} base interface
 * when they add a database table to the SDK's database, so that it can be initialized and use as require.
 */
public interface DatabaseTable {

    /**
     * Returns the name of the table as it should be persisted in the database.
     * @return The name of the table.
     */
    public String getTableName();

    /**
     * Returns the SQL statement used to create the table in the database.
     * @return The SQL statement used to create the table in the database.
     */
    public String getCreateSql();

    /**
     * set a class used to modify the data
     * @param dbUtils the class used to modify the data.
     */
    public void setDbUtils(DatabaseUtils dbUtils);

    /**
     * Perform the needed actions to upgrade the table between creation versions.
     *
     * @param db The database
     * @param oldVersion The old database version.
     * @param newVersion The new database version.
     */
    public void upgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion);
}
