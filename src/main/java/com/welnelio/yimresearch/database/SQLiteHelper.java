/*
 * Defines the local SQLite schema: lookup tables of id/value rows, tables for home news items,
 * categories and banners, and one wide table for survey answers. SQLiteOpenHelper calls onCreate
 * when the database file is first created and onUpgrade when the stored version is lower than the
 * one passed here. Because onUpgrade drops every table and rebuilds it, any version increase
 * discards all stored rows.
 */
package com.welnelio.yimresearch.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class SQLiteHelper extends SQLiteOpenHelper {

    /**
     * INCOME and POSITION carry integer flags, isFamily and isIndividual, so one table can hold
     * both family and individual options; of all the statements, only this one is public.
     */
    public static final String CREATE_TABLE_INCOME =
            "CREATE TABLE INCOME (id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "value TEXT, " +
                    "isFamily INTEGER, " +
                    "isIndividual INTEGER);";
    /**
     * The lookup tables use AUTOINCREMENT, so SQLite assigns ids itself and never reuses an id
     * after its row is deleted.
     */
    private static final String CREATE_TABLE_MARRIED_STATUS =
            "CREATE TABLE MARRIED_STATUS (id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "value TEXT);";
    private static final String CREATE_TABLE_CARD_PROVIDER =
            "CREATE TABLE CARD_PROVIDER (id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "value TEXT);";
    private static final String CREATE_TABLE_CAREER =
            "CREATE TABLE CAREER (id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "value TEXT);";
    private static final String CREATE_TABLE_SECURE_QUESTION =
            "CREATE TABLE SECURE_QUESTION (id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "value TEXT);";
    private static final String CREATE_TABLE_PROVINCE =
            "CREATE TABLE PROVINCE (id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "value TEXT);";
    private static final String CREATE_TABLE_POSITION =
            "CREATE TABLE POSITION (id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "value TEXT, " +
                    "isFamily INTEGER, " +
                    "isIndividual INTEGER);";
    /**
     * HOME_DATA, CATEGORY and BANNER use a plain INTEGER PRIMARY KEY without AUTOINCREMENT, so
     * rows keep the ids the inserting code supplies, and a plain insert that repeats an existing
     * id fails its key constraint.
     */
    private static final String CREATE_TABLE_HOME_DATA = "CREATE TABLE HOME_DATA (" +
            "NewsID INTEGER PRIMARY KEY, " +
            "NewsTitle TEXT, " +
            "image TEXT, " +
            "url TEXT, " +
            "NewsTimeCreate TEXT, " +
            "Type TEXT);";
    private static final String CREATE_TABLE_CATEGORY = "CREATE TABLE CATEGORY (" +
            "CategoryID INTEGER PRIMARY KEY, " +
            "CategoryName TEXT, " +
            "CategorySize INTEGER);";
    private static final String CREATE_TABLE_BANNER = "CREATE TABLE BANNER (" +
            "id INTEGER PRIMARY KEY, " +
            "name TEXT, " +
            "image TEXT, " +
            "link TEXT, " +
            "created_date TEXT);";
    /**
     * Every column except id accepts NULL, so a row can be stored with only some of its answers
     * filled in.
     */
    private static final String CREATE_TABLE_FIRST_SURVEY = "CREATE TABLE FIRST_SURVEY (" +
            "id INTEGER PRIMARY KEY, " +
            "usernames TEXT NULL, " +
            "Fullname TEXT NULL, " +
            "cellPhoneNumber TEXT NULL, " +
            "password TEXT NULL, " +
            "gender INTEGER NULL, " +
            "birthday TEXT NULL, " +
            "married INTEGER NULL, " +
            "duty TEXT NULL, " +
            "career INTEGER NULL, " +
            "province INTEGER NULL, " +
            "detailAddress TEXT NULL, " +
            "cardProvider INTEGER NULL, " +
            "isChild INTEGER NULL, " +
            "childBirthday_ TEXT NULL, " +
            "memberOfFamily INTEGER NULL, " +
            "ownIncome INTEGER NULL, " +
            "incomeOfFamily INTEGER NULL);";

    /**
     * This is the database file name and the schema version; raising the 16 makes existing
     * installs run onUpgrade the next time the database is opened.
     */
    public SQLiteHelper(Context context) {
        super(context, "yimreasearch", null, 16);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // The statements run in order inside one try, so if one fails the tables after it are not
        // created; the error is logged rather than rethrown.
        try {
            sqLiteDatabase.execSQL(CREATE_TABLE_MARRIED_STATUS);
            sqLiteDatabase.execSQL(CREATE_TABLE_CARD_PROVIDER);
            sqLiteDatabase.execSQL(CREATE_TABLE_CAREER);
            sqLiteDatabase.execSQL(CREATE_TABLE_PROVINCE);
            sqLiteDatabase.execSQL(CREATE_TABLE_SECURE_QUESTION);
            sqLiteDatabase.execSQL(CREATE_TABLE_INCOME);
            sqLiteDatabase.execSQL(CREATE_TABLE_POSITION);
            sqLiteDatabase.execSQL(CREATE_TABLE_HOME_DATA);
            sqLiteDatabase.execSQL(CREATE_TABLE_CATEGORY);
            sqLiteDatabase.execSQL(CREATE_TABLE_BANNER);

            sqLiteDatabase.execSQL(CREATE_TABLE_FIRST_SURVEY);
        } catch (SQLiteException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
        sqLiteDatabase.execSQL(" DROP TABLE IF EXISTS MARRIED_STATUS;");
        sqLiteDatabase.execSQL(" DROP TABLE IF EXISTS CARD_PROVIDER;");
        sqLiteDatabase.execSQL(" DROP TABLE IF EXISTS CAREER;");
        sqLiteDatabase.execSQL(" DROP TABLE IF EXISTS PROVINCE;");
        sqLiteDatabase.execSQL(" DROP TABLE IF EXISTS SECURE_QUESTION;");
        sqLiteDatabase.execSQL(" DROP TABLE IF EXISTS INCOME;");
        sqLiteDatabase.execSQL(" DROP TABLE IF EXISTS POSITION;");
        sqLiteDatabase.execSQL(" DROP TABLE IF EXISTS HOME_DATA;");
        sqLiteDatabase.execSQL(" DROP TABLE IF EXISTS CATEGORY;");
        sqLiteDatabase.execSQL(" DROP TABLE IF EXISTS BANNER;");
        sqLiteDatabase.execSQL(" DROP TABLE IF EXISTS FIRST_SURVEY;");
        this.onCreate(sqLiteDatabase);
    }
}
