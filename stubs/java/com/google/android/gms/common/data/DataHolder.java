package com.google.android.gms.common.data;

import java.util.Arrays;

/** Stand-in for Google Play services' DataHolder (not served here): a table of String cells by column name and row. */
public class DataHolder {

    private final String[] columns;
    private final String[][] rows;

    public DataHolder(String[] columns, String[][] rows) {
        this.columns = columns;
        this.rows = rows;
    }

    /** The cell of a column in a row; the window (a cursor window's index) does not matter in one table. */
    public String zzd(String column, int row, int window) {
        return rows[row][Arrays.asList(columns).indexOf(column)];
    }
}
