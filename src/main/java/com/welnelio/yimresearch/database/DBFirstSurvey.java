package com.welnelio.yimresearch.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.welnelio.yimresearch.extras.Keys;

import java.util.HashMap;

/**
 * The first-survey answers kept on the device until they are sent: one row of FIRST_SURVEY with
 * a column per question.
 */
public class DBFirstSurvey extends Database {
    private static final String ROW_ID = "1";
    /**
     * The answer column of each question, in FirstSurveyActivity's LIST_QUESTION order (11, 12,
     * 13, 14, 15, 16, 0, 1, 2, 3, 4, 5, 6, 8, 9, 10). The children's birthdays belong to the
     * isChild question and are not a question of their own.
     */
    private static final String[] QUESTION_COLUMNS = {
            Keys.FIRST_SURVEY_USERNAME,
            Keys.FIRST_SURVEY_FULLNAME,
            Keys.FIRST_SURVEY_PHONENUMBER,
            Keys.FIRST_SURVEY_PASSWORD,
            Keys.FIRST_SURVEY_GENDER,
            Keys.FIRST_SURVEY_BIRTHDATE,
            Keys.FIRST_SURVEY_MARRIED_STATUS,
            Keys.FIRST_SURVEY_POSITION,
            Keys.FIRST_SURVEY_CAREER,
            Keys.FIRST_SURVEY_PROVINCE,
            Keys.FIRST_SURVEY_DETAIL_ADDRESS,
            Keys.FIRST_SURVEY_CARD_PROVIDER,
            Keys.FIRST_SURVEY_NUMBER_CHILD,
            Keys.FIRST_SURVEY_NUMBER_FAMILY,
            Keys.FIRST_SURVEY_INDIVIDUAL_INCOME,
            Keys.FIRST_SURVEY_FAMILY_INCOME,
    };

    public void insert(String column, int value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        save(values);
    }

    public void insert(String column, String value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        save(values);
    }

    private void save(ContentValues values) {
        if (mDatabase.update(Keys.TABLE_FIRST_SURVEY, values, "id = ?", new String[]{ROW_ID}) == 0) {
            values.put(Keys.FIRST_SURVEY_ID, Integer.parseInt(ROW_ID));
            mDatabase.insert(Keys.TABLE_FIRST_SURVEY, null, values);
        }
    }

    /**
     * Throws IllegalStateException when the question has no answer yet.
     */
    public int getValueDataInt(String column) {
        String value = getValueDataString(column);
        if (value == null) {
            throw new IllegalStateException("No answer in " + column);
        }
        return Integer.parseInt(value);
    }

    /**
     * The stored answer, or null when there is none.
     */
    public String getValueDataString(String column) {
        Cursor cursor = mDatabase.query(Keys.TABLE_FIRST_SURVEY, new String[]{column}, "id = ?",
                new String[]{ROW_ID}, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    public void removeAnswer(String column) {
        ContentValues values = new ContentValues();
        values.putNull(column);
        mDatabase.update(Keys.TABLE_FIRST_SURVEY, values, "id = ?", new String[]{ROW_ID});
    }

    public void removeData() {
        mDatabase.delete(Keys.TABLE_FIRST_SURVEY, null, null);
    }

    /**
     * Every stored answer by column name; unanswered columns are left out.
     */
    public HashMap<String, String> getData() {
        HashMap<String, String> data = new HashMap<>();
        Cursor cursor = mDatabase.query(Keys.TABLE_FIRST_SURVEY, null, "id = ?",
                new String[]{ROW_ID}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    String column = cursor.getColumnName(i);
                    if (!column.equals(Keys.FIRST_SURVEY_ID) && !cursor.isNull(i)) {
                        data.put(column, cursor.getString(i));
                    }
                }
            }
        } finally {
            cursor.close();
        }
        return data;
    }

    /**
     * The position in LIST_QUESTION of the first question without an answer, or -1 when every
     * question is answered.
     */
    public int getLastQuestion() {
        HashMap<String, String> data = getData();
        for (int i = 0; i < QUESTION_COLUMNS.length; i++) {
            if (!data.containsKey(QUESTION_COLUMNS[i])) {
                return i;
            }
        }
        return -1;
    }
}
