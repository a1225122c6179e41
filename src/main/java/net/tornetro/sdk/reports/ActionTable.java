package net.tornetro.sdk.reports;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.tornetro.sdk.database.DatabaseTable;
import net.tornetro.sdk.database.DatabaseUtils;
import net.tornetro.sdk.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract skeleton for tables which contain actions, with 'add to the store' and 'get from the store' methods.
 *<p>
 * A database table schema for storing actions as persistent records for future transmit.
 */
public abstract class ActionTable implements DatabaseTable {

	protected abstract int getRowLimit();

    /**
     * Built while the object is being constructed, so getTableName() must return a constant that
     * does not depend on subclass fields.
     */
    private final String createTableSql = "create table " + getTableName() + "(" + "_id"
			+ " integer primary key autoincrement, " + "timestamp"
			+ " integer not null, " + "action_type" + " text not null, "
			+ "params" + " text" + ");";
    /**
     * Holds the cached row count and is also the lock for count-and-insert. -1 means not counted
     * yet.
     */
    private final AtomicInteger rowCount = new AtomicInteger();
	private DatabaseUtils dbUtils;

	public ActionTable() {
		//Allow initialization on demand at the first time it will have its rows counted
		rowCount.set(-1);
	}

    @Override
	public String getCreateSql() {
		return createTableSql;
	}

    @Override
	public void setDbUtils(DatabaseUtils dbUtils) {
		this.dbUtils = dbUtils;
	}

    @Override
	public void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}


	/**
	 * Stores one action unless the table is already at getRowLimit(). When the table is full, new
	 * items are dropped and existing rows are kept.
	 */
	public void add(ReportEntry action) {
		ContentValues values = new ContentValues(7);
		values.put("timestamp", action.getTimestamp());
		values.put("action_type", action.getType());

		//Note: this synchronized block encapsulates the operation of adding an action, including
		// the query to verify the row limit.
		synchronized (rowCount) {

			// The check and the insert share one lock, so two concurrent adds cannot both pass the
			// limit.
			int count = getRowCount();
			if (count < getRowLimit()) {
				try {
					Logger.d("Reports [", getTableName(),
							"]: storing item ", count, "/", getRowLimit());
					JSONObject args = action.toJson();
					values.put("params", args == null ? null : args.toString());
					dbUtils.insert(this, values);
					// Incremented only after the insert returns, so a failed insert leaves the
					// count unchanged.
					rowCount.incrementAndGet();
				} catch (Exception e) {
					Logger.w(Logger.LOG_GENERAL, e);
				}
			} else {
				Logger.i(Logger.LOG_POST, "Reports [", getTableName(), "]: item DISMISSED due to table row limit of", getRowLimit(), "items");
			}
		}
	}

	/**
	 * Loads the oldest rows first (ordered by _id). The size check runs after a row is added, so a
	 * batch always has at least one row and may go past the size limit by one row.
	 */
	public ActionBatch load(Integer itemsLimit, int itemsSizeLimitInBytes) {
		List<JSONObject> loadedActions = new ArrayList<JSONObject>();
		List<Integer> actionIds = new ArrayList<Integer>();

		int approximateSize = 0; //rough estimate, based on string length

		Cursor cr = dbUtils.query(this, new String[] { "_id",
				"timestamp", "action_type",
				"params" }, null, null, "_id",
				itemsLimit);

        try {
            if (cr != null && cr.getCount() > 0) {
                do {
                    // The loop reads the current row before the first moveToNext, so it relies on
                    // the cursor being on its first row.
                    int rowId = cr.getInt(cr.getColumnIndex("_id"));
                    String paramsString = cr.getString(cr.getColumnIndex("params"));
                    JSONObject params;
                    try {
                        params = paramsString == null ? null : new JSONObject(paramsString);
                    } catch (JSONException e) {
                        // Unparsable params become an empty object, so the row id is still
                        // included and the row is deleted after a successful send.
                        params = new JSONObject();
                        Logger.w(Logger.LOG_GENERAL, e);
                    }
                    loadedActions.add(params);
                    actionIds.add(rowId);

                    if(paramsString != null) approximateSize += paramsString.length();
                } while ( cr.moveToNext() && approximateSize < itemsSizeLimitInBytes);
            }
        } finally {
            if (cr != null) cr.close();
        }
		return new ActionBatch(loadedActions, actionIds);
	}

	public int delete(List<Integer> actionIds) {
		String whereClause = buildIdClause(actionIds);
		int numDeleted = dbUtils.delete(this, whereClause, null);
		synchronized (rowCount) {
			// Skipped while the count is -1, because the next getRowCount reads the table anyway.
			if (rowCount.get() != -1) { // not counted yet: the next count reads the table
				rowCount.addAndGet(- numDeleted);
			}
		}
		return numDeleted;
	}

	/**
	 * Constructs string clause for "_id IN (1,2,3,..)"
	 */
	private String buildIdClause(List<Integer> actionIds) {
		// Example: ids [1, 2, 3] give "_id IN (1,2,3)".
		String ids = "";
		for (Integer id : actionIds)
			ids += id + ",";
		if (ids.endsWith(","))
			ids = ids.substring(0, ids.length() - 1);
		return "_id IN (" + ids + ")";
	}

	/**
	 * Retrieves the number of actions in the DB table, initializing the rows counter
	 */
	private void refreshRowCount() {
		int count = countRows("");
		rowCount.set(count);
	}

	public int getRowCount() {
		// Uses the same lock as add and delete, so the lazy first count cannot interleave with
		// either one.
		synchronized (rowCount) {
			int count = rowCount.get();
			if (count == -1) {
				refreshRowCount();
				return rowCount.get();
			}
			return count;
		}
	}

	/**
	 * whereClause is appended after a space; an empty string counts every row.
	 */
	private int countRows(String whereClause) {
		Cursor countCursor = dbUtils.rawQuery("select count(*) from " + getTableName()
				+ " " + whereClause, null);
        int count;
        try {
            countCursor.moveToFirst();
            count = countCursor.getInt(0);
        } finally {
            countCursor.close();
        }
		return count;
	}
}
