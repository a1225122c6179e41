/*
 * Declares the SQLite table that stores, for each URL, the last time it was served from the
 * network, and reads and writes its rows through the injected DatabaseUtils. url is the primary
 * key and writes use insertOrReplace, so each URL keeps one row holding its newest write.
 * setDbUtils must be called before writeTimeForUrl or readAll.
 */
package net.tornetro.sdk.fetch;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.tornetro.sdk.database.DatabaseTable;
import net.tornetro.sdk.database.DatabaseUtils;
import net.tornetro.sdk.utils.Logger;

@Singleton
public class LastServeTimeTable
        implements DatabaseTable
{
    private final String createTableSql;
    private DatabaseUtils dbUtils;

    @Inject
    public LastServeTimeTable()
    {
        this.createTableSql = new StringBuilder().append("create table ").append(getTableName()).append("(").append("url").append(" text primary key, ").append("timestamp").append(" integer not null").append(");").toString();
    }
    
    @Override
    public String getTableName()
    {
        return "fetch_last_serve_from_network_times";
    }
    
    @Override
    public String getCreateSql()
    {
        return this.createTableSql;
    }
    
    @Override
    public void setDbUtils(DatabaseUtils dbUtils)
    {
        this.dbUtils = dbUtils;
    }
    
    @Override
    public void upgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Upgrading from a version below 2 creates the table; later upgrades leave it untouched.
        if (oldVersion < 2) {
            db.execSQL(getCreateSql());
        }
    }

    public void writeTimeForUrl(String url, long timestamp)
    {
        Logger.d("fetch: writeTimeForUrl", url, timestamp);
        ContentValues values = new ContentValues(2);
        values.put("url", url);
        values.put("timestamp", Long.valueOf(timestamp));
        this.dbUtils.insertOrReplace(this, values);
    }
    
    /**
     * Calls the listener once per row; an empty result or a null cursor calls it never, and the
     * cursor is closed even if the listener throws.
     */
    public void readAll(ServeTimeListener serveTimeListener)
    {
        Cursor cursor = this.dbUtils.query(this, new String[] { "url", "timestamp" }, null, null, null);
        try
        {
            if ((cursor != null) && (cursor.getCount() > 0)) {
                do
                {
                    String url = cursor.getString(cursor.getColumnIndex("url"));
                    long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
                    serveTimeListener.onServeTime(url, timestamp);
                } while (cursor.moveToNext());
            }
        }
        finally
        {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    
    /**
     * Receives each stored url and timestamp from readAll.
     */
    public static abstract interface ServeTimeListener
    {
        public abstract void onServeTime(String url, long timestamp);
    }
}
