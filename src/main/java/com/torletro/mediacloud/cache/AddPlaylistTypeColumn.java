/*
 * Adds a playlistType TEXT column to the changes table and fills it in from the metadata already
 * stored. Each non-deleted playlist folder row has its metadata JSON parsed into a FileItem, and
 * the playlist type value is written back to the row with the same userId and path. Rows with
 * empty or unparseable metadata, or with a type lookup that fails, keep playlistType NULL.
 */
package com.torletro.mediacloud.cache;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.torletro.mediacloud.model.FileItem;
import com.torletro.mediacloud.util.CloudPaths;

import org.json.JSONException;
import org.json.JSONObject;

final class AddPlaylistTypeColumn extends Patch {
    final ChangesDatabase owner;

    AddPlaylistTypeColumn(ChangesDatabase owner) {
        super(2);
        this.owner = owner;
    }

    @Override
    final void apply(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder();
        // COLLATE NOCASE makes later equality tests on this column, such as the one in
        // ChangesDatabase.getPlaylists, ignore letter case.
        sql.append("ALTER TABLE changes ADD COLUMN playlistType TEXT COLLATE NOCASE");
        db.execSQL(sql.toString());

        sql.setLength(0);
        sql.append("SELECT userId, path, metadata" +
                       " FROM changes" +
                       " WHERE path LIKE ? " +
                       " AND path != ? " +
                       " AND isDeleted = 0 " +
                       " AND isDir = 1");
        // These bind to the two ? in order. The prefix pattern with % matches every path under the
        // playlist root, and the second argument excludes the root row itself.
        String[] selectionArgs = new String[] {
                CloudPaths.getPlaylistPath() + "%",
                CloudPaths.getPlaylistPath()
        };
        Cursor cursor = db.rawQuery(sql.toString(), selectionArgs);
        if (cursor != null && cursor.getCount() > 0) {
            int colUserIndex = cursor.getColumnIndexOrThrow("userId");
            int colPathIndex = cursor.getColumnIndexOrThrow("path");
            int colMetadataIndex = cursor.getColumnIndexOrThrow("metadata");
            sql.setLength(0);
            sql.append("UPDATE changes SET playlistType = ? " +
                           " WHERE userId = ? " +
                           " AND path = ?");
            String[] whereArgs = new String[3];
            for (int row = 0; cursor.moveToPosition(row); row++) {
                int userId = cursor.getInt(colUserIndex);
                String path = cursor.getString(colPathIndex);
                String metadata = cursor.getString(colMetadataIndex);
                if (!TextUtils.isEmpty(metadata)) {
                    try {
                        FileItem item = new FileItem(new JSONObject(metadata));
                        // An IllegalArgumentException from this chain is caught below and logged,
                        // and the row is left NULL without stopping the loop over the remaining
                        // rows.
                        whereArgs[0] = item.getTags().getPlaylistType().getValue();
                        whereArgs[1] = String.valueOf(userId);
                        whereArgs[2] = path;
                        db.execSQL(sql.toString(), whereArgs);
                    } catch (JSONException e) {
                        Log.e(ChangesDatabase.TAG, "Parse playlist JSON of metadata failed: " + path);
                    } catch (IllegalArgumentException e) {
                        Log.e(ChangesDatabase.TAG, "Parse playlist type from metadata failed: " + path);
                    }
                }
            }
        }
    }
}
