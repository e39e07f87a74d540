/*
 * Maps content URIs onto the SQLite tables of DatabaseHelper. The first path segment picks the
 * table. For a two-segment URI, the second segment is matched against that table's key column and
 * replaces any selection the caller passed. Queries return the database cursor directly. Writes go
 * through the writable database and then notify observers.
 */
package com.valmerix.sqlite;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Serves the contracts' tables. The first path segment names the table; CONTENT_URI/&lt;key&gt;
 * addresses the row whose key column (course_id, date, list_name, ...) equals that segment.
 * An insert replaces the row with the same key. Every write notifies the URI of what changed.
 */
public class AppContentProvider extends ContentProvider {
    static final Uri BASE_URI = Uri.parse("content://com.valmerix.commerce.data");

    private DatabaseHelper helper;

    @Override
    public boolean onCreate() {
        helper = new DatabaseHelper(getContext());
        return true;
    }

    private static String table(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    /**
     * Looks the table up in DatabaseHelper.TABLES; row URIs and inserts on a table not listed
     * there throw IllegalArgumentException.
     */
    private static String keyColumn(Uri uri) {
        for (String[] table : DatabaseHelper.TABLES)
            if (table[0].equals(table(uri)))
                return table[1];
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    private static boolean isRow(Uri uri) {
        return uri.getPathSegments().size() > 1;
    }

    private static String where(Uri uri, String selection) {
        // Example: lists/enrolled_courses becomes list_name=? with the argument
        // {"enrolled_courses"}, while a bare lists URI keeps the caller's own selection.
        return isRow(uri) ? keyColumn(uri) + "=?" : selection;
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        return isRow(uri) ? new String[]{uri.getLastPathSegment()} : selectionArgs;
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return helper.getReadableDatabase().query(table(uri), projection, where(uri, selection),
                whereArgs(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        helper.getWritableDatabase().insertWithOnConflict(table(uri), null, values, SQLiteDatabase.CONFLICT_REPLACE);
        // The row URI is built from the key value in the inserted values, so callers are expected
        // to include the key. Because the key column is UNIQUE, CONFLICT_REPLACE swaps out any
        // earlier row with that key.
        Uri row = Uri.withAppendedPath(Uri.withAppendedPath(BASE_URI, table(uri)), values.getAsString(keyColumn(uri)));
        notifyChange(row);
        return row;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update(table(uri), values, where(uri, selection), whereArgs(uri, selectionArgs));
        // The given URI is notified whatever the count, including zero rows changed.
        notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete(table(uri), where(uri, selection), whereArgs(uri, selectionArgs));
        notifyChange(uri);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }
}
