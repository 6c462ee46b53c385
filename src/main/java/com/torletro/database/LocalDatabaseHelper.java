package com.torletro.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The local playlist database read and written by spark.loader.PlaylistProvider: the playlists
 * (category is the media type, 1 music, 2 video, 3 photo) and the items mapped into each one in
 * play order.
 */
public class LocalDatabaseHelper extends SQLiteOpenHelper {

    private static final String NAME = "local_playlists.db";
    private static final int VERSION = 1;

    public LocalDatabaseHelper(Context context) {
        super(context, NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS lets onCreate run over existing tables without failing.
        db.execSQL("CREATE TABLE IF NOT EXISTS playlists ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "name TEXT, "
                + "date_added INTEGER, "
                + "category INTEGER)");
        // playlist_id and item_id have no foreign-key constraint, so deleting a playlist leaves
        // its map rows unless they are deleted too. play_order gives the item order within a
        // playlist.
        db.execSQL("CREATE TABLE IF NOT EXISTS media_playlists_map ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "playlist_id INTEGER, "
                + "item_id INTEGER, "
                + "type INTEGER, "
                + "play_order INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
