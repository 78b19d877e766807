/*
 * Saves and reloads the news category list through the mDatabase inherited from Database. insert
 * rewrites the whole table inside one transaction, and getData reads every row back into
 * NewsCategory objects.
 */
package com.welnelio.yimresearch.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.welnelio.yimresearch.extras.Keys;
import com.welnelio.yimresearch.pojo.NewsCategory;

import java.util.ArrayList;

/**
 * The home screen's news categories, kept in CATEGORY. They come back by CategoryID.
 */
public class DBCategoryData extends Database {
    /**
     * Replaces the stored categories with the given list.
     */
    public void insert(ArrayList<NewsCategory> categories) {
        // The delete and the inserts share one transaction, so a failure partway leaves the old
        // categories in place. An empty list just empties the table.
        mDatabase.beginTransaction();
        try {
            mDatabase.delete(Keys.TABLE_CATEGORY, null, null);
            for (NewsCategory category : categories) {
                ContentValues values = new ContentValues();
                values.put(Keys.CATEGORY_ID, category.getId());
                values.put(Keys.CATEGORY_NAME, category.getName());
                values.put(Keys.CATEGORY_SIZE, category.getSize());
                mDatabase.insert(Keys.TABLE_CATEGORY, null, values);
            }
            mDatabase.setTransactionSuccessful();
        } finally {
            mDatabase.endTransaction();
        }
    }

    public ArrayList<NewsCategory> getData() {
        ArrayList<NewsCategory> list = new ArrayList<>();
        // With no selection, every row is read, sorted ascending by the CATEGORY_ID column.
        Cursor cursor = mDatabase.query(Keys.TABLE_CATEGORY, null, null, null, null, null, Keys.CATEGORY_ID);
        try {
            while (cursor.moveToNext()) {
                // The NewsCategory constructor takes id, size and name in that order, not the
                // order insert writes them.
                list.add(new NewsCategory(
                        cursor.getInt(cursor.getColumnIndexOrThrow(Keys.CATEGORY_ID)),
                        cursor.getInt(cursor.getColumnIndexOrThrow(Keys.CATEGORY_SIZE)),
                        cursor.getString(cursor.getColumnIndexOrThrow(Keys.CATEGORY_NAME))));
            }
        } finally {
            // Closed in finally so the cursor is released even if a column lookup throws.
            cursor.close();
        }
        return list;
    }
}
