/*
 * Keeps a SQLite history of (userId, path) pairs in one table, where a composite primary key
 * allows only one row per pair and paths are compared without regard to case. The constructor
 * opens a writable database and keeps the handle, and every query, insert and delete runs through
 * it until close() clears it. A schema upgrade drops the table and recreates it empty, so
 * upgrading loses the whole history.
 */
package com.torletro.spark.upload;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class HistoryDatabase extends SQLiteOpenHelper {

    private static final int SCHEMA_VERSION = 1;

    private static final String DATABASE_NAME = "autoupload.db";

    private static final String TABLE_NAME = "history";

    private SQLiteDatabase database;

    protected HistoryDatabase(Context context) {
        super(context, DATABASE_NAME, null, SCHEMA_VERSION);
        // Opening here creates the table through onCreate the first time the database file is
        // used.
        database = getWritableDatabase();
    }

    @Override public final void onCreate(SQLiteDatabase database) {
        StringBuffer sb = new StringBuffer();
        // With NOCASE collation, "IMG.jpg" and "img.jpg" for the same user are treated as the same
        // entry.
        sb.append("CREATE TABLE ").append(TABLE_NAME).append(" (")
                .append("userId").append(" INTEGER NOT NULL, ")
                .append("path").append(" TEXT NOT NULL COLLATE NOCASE")
                .append(", PRIMARY KEY (").append("userId, path").append(") ");
        sb.append("); ");

        database.execSQL(sb.toString());
    }

    @Override public final void onUpgrade(SQLiteDatabase database, int oldVersion,
            int newVersion) {
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(database);
    }

    @Override public final void close() {
        super.close();
        // After close() the handle is gone and the instance is not used again.
        database = null;
    }

    protected final boolean hasEntry(int userId, String path) {
        String [] columns = new String[]{ "*" };
        String where = "userId = ? AND path = ?";
        String[] arguments = new String[] { String.valueOf(userId), path };
        Cursor cursor = database.query(TABLE_NAME, columns, where, arguments, null, null, null);
        // Any row matching both arguments makes this true.
        boolean has = cursor != null && cursor.getCount() > 0;

        if (cursor != null)
            cursor.close();

        return has;
    }

    protected final void addEntry(int userId, String path) {
        ContentValues content = new ContentValues(2);
        content.put("userId", userId);
        content.put("path", path);
        // Inserting a pair that already exists violates the primary key; SQLiteDatabase.insert
        // then returns -1 instead of throwing.
        database.insert(TABLE_NAME, null, content);
    }

    protected final void deleteByUserId(int userId) {
        // userId is an int, so it is written straight into the clause.
        String where = "userId = " + userId;
        database.delete(TABLE_NAME, where, null);
    }
}
