/*
 * Carries out insert, delete and query on behalf of DatabaseTable objects. Each call asks the
 * shared SdkDatabaseHelper for a database, which opens it on first use and runs onCreate or
 * onUpgrade as needed, and addresses the table by getTableName.
 */
package net.tornetro.sdk.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DatabaseUtils {

    private final SdkDatabaseHelper dbHelper;

    public DatabaseUtils(final SdkDatabaseHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    public void insert(final DatabaseTable table, final ContentValues values) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The row id returned by insertWithOnConflict is discarded, so the caller cannot tell from
        // this method whether a row was written.
        db.insertWithOnConflict(table.getTableName(), null, values, SQLiteDatabase.CONFLICT_NONE);
    }

    public void insertOrReplace(final DatabaseTable table, final ContentValues values) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        // With CONFLICT_REPLACE, a row that clashes on a unique key is removed and the new values
        // are inserted in its place.
        db.insertWithOnConflict(table.getTableName(), null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Returns the number of rows removed; a null where clause removes every row of the table.
     */
    public int delete(final DatabaseTable table, final String where, final String[] whereArgs) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        final int res = db.delete(table.getTableName(), where, whereArgs);
        return res;
    }

    /**
     * Returns a cursor positioned on the first row, or null if there are no rows.
     */
    public Cursor query(final DatabaseTable table, final String[] columns, final String selection,
                  final String[] selectionArgs, final String orderBy, final Integer limit) {
        // A null limit adds no LIMIT clause, and a limit of 5 becomes the string "5".
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        final String limitString = limit == null ? null : String.valueOf(limit);
        final Cursor cr = db.query(table.getTableName(), columns, selection, selectionArgs, null, null, orderBy, limitString);
        if (cr == null) {
            return null;
        }

        // An empty result is closed here and turned into null, so a non-null return always has at
        // least one row, and the caller must close it.
        if (cr.getCount() > 0 && cr.moveToFirst()) {
            return cr;
        } else {
            cr.close();
            return null;
        }
    }

    public Cursor query(final DatabaseTable table, final String[] columns, final String selection,
                  final String[] selectionArgs, final String orderBy) {
        return query(table, columns, selection, selectionArgs, orderBy, null);
    }

    /**
     * Unlike query, the cursor is returned as SQLite gives it, which may be empty and is not moved
     * to the first row.
     */
    public Cursor rawQuery(final String sql, final String[] selectionArgs) {
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        return db.rawQuery(sql, selectionArgs);
    }

}
