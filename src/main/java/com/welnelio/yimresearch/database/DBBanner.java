package com.welnelio.yimresearch.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.welnelio.yimresearch.extras.Keys;
import com.welnelio.yimresearch.pojo.Banner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The home screen's banners, kept in BANNER in the order the server gave them (the id is left to
 * SQLite for that reason).
 */
public class DBBanner extends Database {
    /**
     * Replaces the stored banners with the given list; created_date is when they were stored.
     */
    public void insert(ArrayList<Banner> banners) {
        String now = new SimpleDateFormat(Keys.DATE_TIME_FORTMAT_SERVER).format(new Date());
        mDatabase.beginTransaction();
        try {
            mDatabase.delete(Keys.TABLE_BANNER, null, null);
            for (Banner banner : banners) {
                ContentValues values = new ContentValues();
                values.put(Keys.BANNER_NAME, banner.getName());
                values.put(Keys.BANNER_IMAGE, banner.getImage());
                values.put(Keys.BANNER_LINK, banner.getLink());
                values.put(Keys.CREATED_DATE, now);
                mDatabase.insert(Keys.TABLE_BANNER, null, values);
            }
            mDatabase.setTransactionSuccessful();
        } finally {
            mDatabase.endTransaction();
        }
    }

    /**
     * At most limit banners (-1 for all) after skipping offset of them.
     */
    public ArrayList<Banner> getData(int limit, int offset) {
        ArrayList<Banner> list = new ArrayList<>();
        Cursor cursor = mDatabase.rawQuery("SELECT * FROM " + Keys.TABLE_BANNER + " ORDER BY " + Keys.BANNER_ID
                + " LIMIT ? OFFSET ?", new String[]{String.valueOf(limit), String.valueOf(offset)});
        try {
            while (cursor.moveToNext()) {
                Banner banner = new Banner();
                banner.setName(cursor.getString(cursor.getColumnIndexOrThrow(Keys.BANNER_NAME)));
                banner.setImage(cursor.getString(cursor.getColumnIndexOrThrow(Keys.BANNER_IMAGE)), false);
                banner.setLink(cursor.getString(cursor.getColumnIndexOrThrow(Keys.BANNER_LINK)));
                list.add(banner);
            }
        } finally {
            cursor.close();
        }
        return list;
    }
}
