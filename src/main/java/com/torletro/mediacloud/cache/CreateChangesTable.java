/*
 * Creates the base changes table, with one row per user and path holding the item's revision,
 * flags, media tags used for grouping and sorting, and the full metadata JSON; the other patches
 * append playlistType, isSync and itemDate.
 */
package com.torletro.mediacloud.cache;

import android.database.sqlite.SQLiteDatabase;

final class CreateChangesTable extends Patch {
    final ChangesDatabase owner;

    CreateChangesTable(ChangesDatabase owner) {
        super(1);
        this.owner = owner;
    }

    @Override
    final void apply(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder();
        // playlistType is added in AddPlaylistTypeColumn
        sql.append("CREATE TABLE changes (" +
                       "userId INTEGER NOT NULL, " +
                       "path TEXT NOT NULL COLLATE NOCASE, " +
                       "revision INTEGER NOT NULL, " +
                       "md5 TEXT COLLATE NOCASE, " +
                       "isDeleted INTEGER, " +
                       "isDir INTEGER, " +
                       "mediaType TEXT COLLATE NOCASE, " +
                       "mimeType TEXT COLLATE NOCASE, " +
                       "albumTitle TEXT COLLATE NOCASE, " +
                       "albumArtist TEXT COLLATE NOCASE, " +
                       "artist TEXT COLLATE NOCASE, " +
                       "groupDate TEXT, " +
                       "trackNumber INTEGER, " +
                       "displayName TEXT COLLATE NOCASE, " +
                       "metadata TEXT, " +
                       "PRIMARY KEY (userId, path) )" +
                       "; ");

        // The primary key on (userId, path), with path under NOCASE, makes two paths that differ
        // only in letter case collide, which sends ChangesDatabase.upsertChange into its update
        // branch.
        db.execSQL(sql.toString());
    }
}
