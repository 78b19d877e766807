/*
 * Wraps a writable SQLite connection from SQLiteHelper, opened when the object is built, with
 * helpers that empty a table and test whether any row matches a condition. Each method reopens the
 * connection if an earlier clearTable closed it.
 */
package com.welnelio.yimresearch.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welnelio.yimresearch.MyApplication;

public class Database {
    /**
     * Each Database instance builds its own helper from the application context.
     */
    protected SQLiteHelper mHelper = new SQLiteHelper(MyApplication.getAppContext());
    protected SQLiteDatabase mDatabase = mHelper.getWritableDatabase();

    /**
     * Deletes every row, then closes the connection; the open checks let a later call reopen it.
     */
    public void clearTable(String table) {
        if (!mDatabase.isOpen()) {
            mDatabase = mHelper.getWritableDatabase();
        }

        mDatabase.delete(table, null, null);
        mDatabase.close();
    }

    public boolean isRowExist(String table, String condition) {
        boolean flag = false;
        if (!mDatabase.isOpen()) {
            mDatabase = mHelper.getWritableDatabase();
        }

        // The table name and condition are inserted into the SQL exactly as given, so condition
        // must be a valid WHERE expression such as id = 3.
        final String queryString = "SELECT count(*) as count FROM "
                + table + " WHERE " + condition + ";";

        Cursor cursor = mDatabase.rawQuery(queryString, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int count = cursor.getInt(cursor.getColumnIndex("count"));

                // Any positive count gives true, while a null cursor or an empty result leaves
                // false; unlike clearTable, this method leaves the connection open.
                if (count > 0) {
                    flag = true;
                }
            }
            cursor.close();
        }
        return flag;
    }
}
