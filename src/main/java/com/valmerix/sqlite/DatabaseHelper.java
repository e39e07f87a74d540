package com.valmerix.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's local database: one table per contract, each with a unique key column that the
 * provider matches against the last segment of a row URI.
 */
class DatabaseHelper extends SQLiteOpenHelper {
    /** Table (first URI path segment), key column, other columns. */
    static final String[][] TABLES = {
            {"course", "course_id", "course_string TEXT, course_date TEXT"},
            {"lists", "list_name", "list_string TEXT"},
            {"streak", "date", "streak_count INTEGER, duration INTEGER"},
            {"content", "con_id", "content_string TEXT"},
            {"tests", "quiz_guid", "test_string TEXT"},
            {"cache", "cache_key", "cache_string TEXT"}
    };

    DatabaseHelper(Context context) {
        super(context, "valmerix.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String[] table : TABLES)
            db.execSQL("CREATE TABLE " + table[0] + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + table[1] + " TEXT UNIQUE, " + table[2] + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
