/*
 * Keeps recorded track points in one SQLite table, "messages", behind a content provider, with
 * every column except _id stored as text. A URI with a second path segment, such as messages/7,
 * limits query and delete to the rows whose userid equals that segment: where() puts "userid = ?"
 * in front of the caller's selection, and args() puts the segment in front of the caller's
 * arguments. A URI with only the "messages" segment passes the selection and arguments through
 * unchanged. Insert and delete notify observers of the URI they were given, and query cursors
 * watch the URI they were asked with.
 */
package com.galronor.tracking.feedback;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The recorded points: one row a point, all values text. CONTENT_URI_MESSAGES is every row,
 * CONTENT_URI_MESSAGES/userid one run.
 */
public class DataProvider extends ContentProvider {
    public static final String AUTHORITY = "com.galronor.tracking.feedback.DataProvider";
    public static final Uri CONTENT_URI_MESSAGES = Uri.parse("content://" + AUTHORITY + "/messages");
    private static final String TABLE = "messages";
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // The helper opens the database file lazily, on the first getReadableDatabase or
        // getWritableDatabase call. Its onCreate runs only when the file does not exist yet.
        helper = new SQLiteOpenHelper(getContext(), "tracking.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // AUTOINCREMENT gives _id values that rise in insertion order, and an "_id ASC"
                // sort relies on that. All other values are text, so a selection that compares
                // them as numbers must cast them.
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, userid TEXT,"
                        + " lat TEXT, lng TEXT, altitude TEXT, time TEXT, at TEXT, heart_rate TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /**
     * The selection is wrapped in parentheses, as SQLiteQueryBuilder does, so a caller may close
     * it and append GROUP BY; the sort order may carry LIMIT.
     */
    private String where(Uri uri, String selection) {
        String where = selection == null ? null : "(" + selection + ")";
        // The segments of messages/7 are "messages" and "7", so a count of two means one run is
        // addressed.
        if (uri.getPathSegments().size() > 1) {
            where = "userid = ?" + (where == null ? "" : " AND " + where);
        }
        return where;
    }

    private String[] args(Uri uri, String[] selectionArgs) {
        if (uri.getPathSegments().size() < 2) {
            return selectionArgs;
        }
        // For messages/7 with the selection "lat > ?" and the arguments ["1"], the query becomes
        // "userid = ? AND (lat > ?)" with the arguments ["7", "1"]. The userid value goes first
        // because its placeholder comes first.
        int n = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[n + 1];
        args[0] = uri.getLastPathSegment();
        if (n > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, n);
        }
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = helper.getReadableDatabase().query(TABLE, projection, where(uri, selection),
                args(uri, selectionArgs), null, null, sortOrder);
        // Lets a loader holding this cursor reload when insert or delete notifies the same URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // SQLiteDatabase.insert returns the new row's _id, or -1 when the row could not be
        // inserted. Either value is appended to the returned URI.
        long id = helper.getWritableDatabase().insert(TABLE, null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // With no selection and a plain messages URI, SQLite deletes every row. With messages/7 it
        // deletes only that run's rows.
        int count = helper.getWritableDatabase().delete(TABLE, where(uri, selection), args(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
