package com.welnelio.yimresearch.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.welnelio.yimresearch.extras.Keys;
import com.welnelio.yimresearch.pojo.News;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * The home screen's news, kept in HOME_DATA by type so they show before the server answers. Rows
 * come back in the order they were stored: NewsID is left to SQLite, because the list is grouped
 * by category and the same news may sit in two categories.
 */
public class DBHomeData extends Database {
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Replaces the stored news of this type with the given list.
     */
    public void insert(ArrayList<News> newses, int type) {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
        String[] args = {String.valueOf(type)};
        mDatabase.beginTransaction();
        try {
            mDatabase.delete(Keys.TABLE_HOME_DATA, Keys.NEWS_TYPE + " = ?", args);
            for (News news : newses) {
                ContentValues values = new ContentValues();
                values.put(Keys.NEWS_TITLE, news.getTitle());
                values.put(Keys.NEWS_IMAGE, news.getImage());
                values.put(Keys.NEWS_LINK, news.getUrl());
                values.put(Keys.NEWS_DATE, news.getDate() == null ? null : format.format(news.getDate().getTime()));
                values.put(Keys.NEWS_TYPE, args[0]);
                mDatabase.insert(Keys.TABLE_HOME_DATA, null, values);
            }
            mDatabase.setTransactionSuccessful();
        } finally {
            mDatabase.endTransaction();
        }
    }

    public ArrayList<News> getData(int type) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
        ArrayList<News> list = new ArrayList<>();
        Cursor cursor = mDatabase.query(Keys.TABLE_HOME_DATA, null, Keys.NEWS_TYPE + " = ?",
                new String[]{String.valueOf(type)}, null, null, Keys.NEWS_ID);
        try {
            while (cursor.moveToNext()) {
                News news = new News();
                news.setTitle(cursor.getString(cursor.getColumnIndexOrThrow(Keys.NEWS_TITLE)));
                news.setImage(cursor.getString(cursor.getColumnIndexOrThrow(Keys.NEWS_IMAGE)), false);
                news.setUrl(cursor.getString(cursor.getColumnIndexOrThrow(Keys.NEWS_LINK)), false);
                String date = cursor.getString(cursor.getColumnIndexOrThrow(Keys.NEWS_DATE));
                if (date != null) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(format.parse(date));
                    news.setDate(calendar);
                }
                list.add(news);
            }
        } finally {
            cursor.close();
        }
        return list;
    }
}
