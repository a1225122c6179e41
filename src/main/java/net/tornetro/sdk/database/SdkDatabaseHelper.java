/*
 * SQLiteOpenHelper at schema version 2 that hands the schema work to the tables: onCreate runs
 * each table's create SQL in iteration order, and onUpgrade passes the old and new versions to
 * each table's upgrade.
 */
package net.tornetro.sdk.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import net.tornetro.sdk.utils.Logger;

public class SdkDatabaseHelper extends SQLiteOpenHelper {

    private final Iterable<DatabaseTable> tables;

    public SdkDatabaseHelper(final Context context, final Iterable<DatabaseTable> tables, final String databaseName) {
        // A database file stored at version 1 leads to onUpgrade(db, 1, 2) on first open; raising
        // this number sends the next upgrade to every table.
        super(context, databaseName, null, 2);
        this.tables = tables;
    }

    public void onCreate(final SQLiteDatabase db) {
        for (final DatabaseTable table : tables) {
            db.execSQL(table.getCreateSql());
        }
    }

    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        Logger.d("Database: onUpgrade oldVersion", oldVersion, "-> newVersion", newVersion);
        for (final DatabaseTable table : tables) {
            table.upgrade(db, oldVersion, newVersion);
        }
    }


}
