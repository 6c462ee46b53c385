/*
 * Adds an itemDate INTEGER column to the changes table and fills it in for playlist folders only.
 * A query selects each non-deleted directory row whose path starts with the playlist root, leaving
 * out the root itself. For each such row, the stored metadata JSON is rebuilt into a FileItem, and
 * its modified time is written back to the row with the same userId and path. All other rows keep
 * itemDate NULL.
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

final class AddItemDateColumn extends Patch {
    final ChangesDatabase owner;

    AddItemDateColumn(ChangesDatabase owner) {
        super(5);
        this.owner = owner;
    }

    @Override
    final void apply(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder();
        sql.append("ALTER TABLE changes ADD COLUMN itemDate INTEGER ");
        db.execSQL(sql.toString());

        sql.setLength(0);
        sql.append("SELECT userId, path, metadata" +
                " FROM changes" +
                " WHERE path LIKE ? " +
                    " AND path != ? " +
                    " AND isDeleted = 0 " +
                    " AND isDir = 1");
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
            sql.append("UPDATE changes SET itemDate = ? " +
                    " WHERE userId = ? " +
                    " AND path = ?");
            String[] whereArgs = new String[3];
            // moveToPosition returns false past the last row, which ends the loop; an empty result
            // never reaches here because of the count check above.
            for (int row = 0; cursor.moveToPosition(row); row++) {
                int userId = cursor.getInt(colUserIndex);
                String path = cursor.getString(colPathIndex);
                String metadata = cursor.getString(colMetadataIndex);
                // Rows with null or empty metadata are skipped and keep itemDate NULL.
                if (!TextUtils.isEmpty(metadata)) {
                    try {
                        FileItem item = new FileItem(new JSONObject(metadata));
                        // whereArgs is reused for every row, and all three slots are overwritten
                        // before each execSQL, so no value carries over from the previous row.
                        whereArgs[0] = String.valueOf(item.getModified());
                        whereArgs[1] = String.valueOf(userId);
                        whereArgs[2] = path;
                        db.execSQL(sql.toString(), whereArgs);
                    } catch (JSONException e) {
                        // Unparseable metadata only logs; that row keeps itemDate NULL and the
                        // loop moves on.
                        Log.e(ChangesDatabase.TAG, "Parse server timestamp JSON of metadata failed: " + path);
                    }
                }
            }
        }
    }
}
