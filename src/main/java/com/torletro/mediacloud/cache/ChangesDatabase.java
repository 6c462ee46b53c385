/*
 * A local SQLite cache of cloud items, keyed by user id and path. Writes go through upsertChange,
 * which stores indexed columns plus the full metadata JSON. When the key already exists, it
 * updates the row only if the incoming revision is not older. Staging uses temp_changes:
 * createTempChangesTable and insertTempChanges fill it, getTempSyncItems lists files whose staged
 * revision is newer, and commitTempChanges merges it into changes while keeping isSync. Every read
 * builds a JSON object with pageIndex, contents and totalSize and wraps it in ItemList or
 * MetadataList.
 */
package com.torletro.mediacloud.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Log;

import com.torletro.mediacloud.SortOrder;
import com.torletro.mediacloud.model.ActionType;
import com.torletro.mediacloud.model.FileItem;
import com.torletro.mediacloud.model.ItemList;
import com.torletro.mediacloud.model.MediaTags;
import com.torletro.mediacloud.model.MediaType;
import com.torletro.mediacloud.model.MetadataList;
import com.torletro.mediacloud.model.PlaylistType;
import com.torletro.mediacloud.model.SyncState;
import com.torletro.mediacloud.util.CloudPaths;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChangesDatabase extends PatchManager {
    /**
     * The patch classes in this package also use this as their log tag.
     */
    static final String TAG = ChangesDatabase.class.getSimpleName();

    /**
     * When the patches are applied in the order CreateChangesTable, AddPlaylistTypeColumn,
     * AddIsSyncColumn, AddItemDateColumn, the columns end up in the layout that
     * createTempChangesTable repeats. commitTempChanges relies on that layout because its SELECT *
     * copies columns by position.
     */
    public ChangesDatabase() {
        super("changes", 1, 5);
        registerPatch(new CreateChangesTable(this));
        registerPatch(new AddPlaylistTypeColumn(this));
        registerPatch(new AddIsSyncColumn(this));
        registerPatch(new AddItemDateColumn(this));
    }

    /**
     * Rebuilds one user's cache from a full item list in a single transaction. Every row of the
     * user with a revision above 0 is removed first, then each item either deletes its path
     * (DELETE action) or is upserted. Rows at revision 0 or below survive the purge, so an upsert
     * replaces them only when its revision is at least theirs; a stored row at revision 0 is
     * overwritten by an incoming revision 3.
     */
    public static void replaceChanges(SQLiteDatabase db, int userId, Collection<FileItem> items) {
        db.beginTransaction();
        try {

        deleteChangesAfterRevision(db, userId, 0);

        // Compiled once and rebound for each deleted item by bindDeletePath; the inner finally
        // closes it even when an upsert throws.
        SQLiteStatement deleteStatement = db.compileStatement("DELETE FROM changes WHERE userId = ? AND path = ? ");
        try {

        for (FileItem item : items) {
            // A DELETE action removes the row outright rather than storing it with isDeleted set.
            // On the temp_changes path, by contrast, deletions are stored and applied later by
            // commitTempChanges.
            if (item.getAction() == ActionType.DELETE) {
                bindDeletePath(deleteStatement, userId, item.getPath());
            } else {
                upsertChange(db, "changes", userId, item);
            }
        }

        } finally {
        deleteStatement.close();
        }

        // endTransaction is in a finally block. If anything above throws, the transaction is
        // still ended but it is not marked successful.
        db.setTransactionSuccessful();
        } finally {
        db.endTransaction();
        }
    }

    /**
     * Stages items into temp_changes in one transaction, using the same insert-or-update rules as
     * the main table. Deleted items are staged too, with isDeleted set, so commitTempChanges can
     * remove them later. The table must already exist, as createTempChangesTable leaves it.
     */
    public static void insertTempChanges(SQLiteDatabase db, int userId, Collection<FileItem> items) {
        db.beginTransaction();
        try {

        SQLiteStatement deleteStatement = db.compileStatement("DELETE FROM temp_changes WHERE userId = ? AND path = ? ");
        try {

        for (FileItem item : items) {
            // Only paths that begin with "/PDVD/", compared ignoring case, are staged:
            // "/pdvd/clip.mp4" passes, while "/Music/a.mp3" and "/PDVDX/a" are skipped.
            if (item.getPath().regionMatches(true, 0, "/PDVD/", 0, 6)) {
                upsertChange(db, "temp_changes", userId, item);
            }
        }

        } finally {
        deleteStatement.close();
        }

        db.setTransactionSuccessful();
        } finally {
        db.endTransaction();
        }
    }

    /**
     * Writes one item into tableName ("changes" or "temp_changes") for the given user. It fills
     * every indexed column from the item plus the full JSON from toJsonString, then tries a plain
     * insert. If the (userId, path) key already exists, it falls back to an update guarded by
     * revision. isSync is never set here, so a new row starts with isSync NULL and an updated row
     * keeps its current value.
     */
    private static void upsertChange(SQLiteDatabase db, String tableName, int userId, FileItem item) {
        ContentValues values = new ContentValues();
        values.put("userId", userId);
        values.put("path", item.getPath());
        values.put("revision", item.getRevision());
        values.put("md5", item.getMd5());
        // ContentValues stores these booleans as SQLite integers 1 and 0, which match the
        // isDeleted != 0 and isDir = 0/1 tests in the queries.
        values.put("isDeleted", item.getAction() == ActionType.DELETE);
        // Directory status comes from the shape of the path through CloudPaths.isFilePath, not
        // from a field of the item.
        values.put("isDir", !CloudPaths.isFilePath(item.getPath()));
        MediaType mediaType = item.getMediaType();
        // An Undefined media type leaves mediaType out of the values: NULL on insert and unchanged
        // on update. Such rows never match the mediaType = ? filters.
        if (mediaType != MediaType.Undefined)
            values.put("mediaType", mediaType.getValue());
        // An IllegalArgumentException from the playlist-type lookup is swallowed, and playlistType
        // is left out of the values in the same way as mediaType above.
        try {
            values.put("playlistType", item.getTags().getPlaylistType().getValue());
        } catch (IllegalArgumentException e) {}
        values.put("mimeType", item.getMimeType());
        values.put("albumTitle", item.getTags().getAlbumTitle());
        values.put("albumArtist", item.getTags().getAlbumArtist());
        values.put("artist", item.getTags().getArtist());
        long timestamp = item.getTimestamp();
        // groupDate is the timestamp formatted as yyyy-MM-dd in the default time zone, using
        // US-locale digits. A timestamp of 0 or -1 gives NULL, which keeps the item out of
        // getGroupDates and getFilesForDate.
        String groupDate = timestamp <= 0 ? null : new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(timestamp));
        values.put("groupDate", groupDate);
        values.put("trackNumber", item.getTags().getTrackNumber());
        // itemDate gets the raw timestamp even when it is zero or negative, so such files sort
        // before dated ones under an ascending order in getFilesInFolder.
        values.put("itemDate", timestamp);
        values.put("displayName", item.getDisplayTitle());
        values.put("metadata", item.toJsonString());

        try {
            // A clash on the (userId, path) key makes insertOrThrow throw
            // SQLiteConstraintException, and that is what selects the update branch below.
            long rowId = db.insertOrThrow(tableName, null, values);
            if (rowId < 0) {
                Log.w(TAG, "insert failed");
            }
        } catch (SQLiteConstraintException e) {
            // The key columns are removed so the update rewrites only data columns of the row that
            // the WHERE clause matches.
            values.remove("userId");
            values.remove("path");
            String whereClause = "userId = ? AND path = ? " + " AND revision <= ? ";
            String[] whereArgs = {String.valueOf(userId), item.getPath(), String.valueOf(item.getRevision())};
            // The revision <= ? guard keeps newer rows. With a stored revision of 7, an incoming 9
            // updates the row and an incoming 7 rewrites it. An incoming 5 matches nothing, and
            // only the "No record update" warning is logged.
            int count = db.update(tableName, values, whereClause, whereArgs); // update only if revision is older or equal to our entry
            if (count <= 0) {
                Log.w(TAG, "No record update");
            }
        }
    }

    /**
     * Upserts a single item into the main changes table. Unlike replaceChanges, it opens no
     * transaction and deletes nothing, so a DELETE-action item is stored as a row with isDeleted =
     * 1.
     */
    public static void insertChange(SQLiteDatabase db, int userId, FileItem item) {
        upsertChange(db, "changes", userId, item);
    }

    /**
     * Deletes one user's row by path, compared ignoring case through the NOCASE collation; the
     * statement is compiled and closed on each call.
     */
    public static void deleteChange(SQLiteDatabase db, int userId, String path) {
        SQLiteStatement deleteStatement = db.compileStatement("DELETE FROM changes WHERE userId = ? AND path = ? ");
        bindDeletePath(deleteStatement, userId, path);
        deleteStatement.close();
    }

    /**
     * Binds the user id and path to a two-parameter DELETE and runs it. Both slots are bound on
     * every call, so a caller can reuse one compiled statement across many paths.
     */
    private static void bindDeletePath(SQLiteStatement stmt, int userId, String path) {
        stmt.bindLong(1, userId);
        // An empty or null path binds NULL, and path = NULL is never true in SQL, so nothing is
        // deleted for it.
        if (TextUtils.isEmpty(path)) {
            stmt.bindNull(2);
        } else {
            stmt.bindString(2, path);
        }
        stmt.execute();
    }

    /**
     * Removes every row of the user whose revision is strictly above the given one; replaceChanges
     * passes 0, and commitTempChanges passes the server's latest revision. A revision of 10
     * removes rows at 11 and 12 but keeps the row at 10.
     */
    private static void deleteChangesAfterRevision(SQLiteDatabase db, int userId, int revision) {
        StringBuilder sql = new StringBuilder();
        sql.append("DELETE FROM changes WHERE userId = ? ");
        sql.append(" AND revision > ? ");

        String[] selectionArgs = new String[] {String.valueOf(userId), String.valueOf(revision) };
        db.execSQL(sql.toString(), selectionArgs);
    }

    /**
     * Recreates temp_changes with the same key as changes. Its columns must stay in the exact
     * order that changes has after all patches (base columns, then playlistType, isSync,
     * itemDate), because commitTempChanges copies rows with a positional SELECT *.
     */
    public static void createTempChangesTable(SQLiteDatabase db) {
        // Dropping first means the new table starts empty, without rows from any earlier staging
        // run.
        db.execSQL("DROP TABLE IF EXISTS temp_changes");

        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE temp_changes (" +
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
                        "playlistType TEXT COLLATE NOCASE, " +
                        "isSync INTEGER, " +
                        "itemDate INTEGER, " +
                        "PRIMARY KEY (userId, path) )" +
                        "; ");
        db.execSQL(sql.toString());
    }

    /**
     * Removes the staging table. commitTempChanges leaves temp_changes in place, so this is the
     * step that discards staged rows.
     */
    public static void dropTempChangesTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS temp_changes");
    }

    /**
     * Get the list of files whose revision in the temp changes table is newer than the stored one.
     */
    public static ItemList getTempSyncItems(SQLiteDatabase db, int userId, String rootPath, int pageIndex) {
        // Only files already present in changes are returned: the EXISTS subquery needs a staged
        // row with the same user and path and a higher revision, so staged paths absent from
        // changes never appear. Pages are fixed at 100 rows; pageIndex 0 reads rows 0 to 99, and
        // pageIndex 2 skips 200.
        String[] projection = new String[] { "metadata" };
        // LIMIT and OFFSET ride inside the selection text. db.query places the selection after
        // WHERE and appends nothing after it because groupBy, having, orderBy and limit are null,
        // which lets the page bounds be bound as ? arguments. There is no ORDER BY, so the page
        // order is whatever SQLite returns.
        String selection = "userId = ? " +
                " AND path LIKE ? " +
                " AND isDir = 0 " +
                " AND EXISTS (SELECT * FROM temp_changes" +
                              " WHERE changes.userId = temp_changes.userId" +
                                 " AND changes.path = temp_changes.path" +
                                 " AND changes.revision < temp_changes.revision" +
                ") LIMIT ? OFFSET ?;";
        String[] selectionArgs = new String[] {
                String.valueOf(userId), rootPath + "%", String.valueOf(100), String.valueOf(pageIndex * 100)
        };

        // Every read here returns this shape: pageIndex, contents (an array of JSON objects) and
        // totalSize. Any exception is logged, and the partly filled object is still wrapped, so a
        // failure can give an object without contents or totalSize.
        JSONObject json = new JSONObject();
        JSONArray array = new JSONArray();

        try {
            json.put("pageIndex", pageIndex);

            Cursor cursor = db.query("changes", projection, selection, selectionArgs, null, null, null);
            if (cursor != null) {
                int metadataCol = cursor.getColumnIndexOrThrow("metadata");
                // Rows are read by absolute position; if moveToPosition fails, the loop stops
                // early instead of throwing.
                for (int i = 0; i < cursor.getCount(); i++) {
                    if (!cursor.moveToPosition(i)) {
                        Log.v(TAG, "Cannot move cursor to next record.");
                        break;
                    }
                    String metadata = cursor.getString(metadataCol);
                    // metadata holds the item JSON written by upsertChange, returned as stored,
                    // without the isSync column.
                    JSONObject jsonItem = new JSONObject(metadata);
                    array.put(jsonItem);
                }
                cursor.close();

                // Get total size
                String queryTotalSizeStatement = "SELECT COUNT(*) FROM changes" +
                            " WHERE userId = ?  AND path LIKE ? " +
                            " AND isDir = 0 " +
                            " AND EXISTS (SELECT * FROM temp_changes" +
                            " WHERE changes.userId = temp_changes.userId" +
                            " AND changes.path = temp_changes.path" +
                            " AND changes.revision < temp_changes.revision)";
                // The count repeats the WHERE clause without LIMIT and OFFSET, so totalSize covers
                // all pages: 250 matches give three pages of 100 and a totalSize of 250.
                String[] queryTotalSizeArgs = new String[] { String.valueOf(userId), rootPath + "%" };
                cursor = db.rawQuery(queryTotalSizeStatement, queryTotalSizeArgs);
                if (cursor != null) {
                    cursor.moveToFirst();
                    json.put("totalSize", cursor.getInt(0));
                    cursor.close();
                }
            } else {
                // A null cursor still gives a well-formed empty page with totalSize 0; every read
                // below follows the same pattern.
                json.put("totalSize", 0);
            }
            json.put("contents", array);
        } catch (Exception e) {
            Log.e(TAG, "getTempSyncItems failed", e);
        }

        return new ItemList(json);
    }

    /**
     * Merges staged rows into changes in one transaction, in this fixed order: drop rows newer
     * than the server's latest revision, mark every staged row UNSYNC, carry over isSync from
     * existing rows that are not UNSYNC, replace rows by key with the staged ones, then delete
     * rows whose staged copy is flagged deleted. Only the first step is limited to userId; the
     * rest act on every staged row, whatever its user.
     */
    public static void commitTempChanges(SQLiteDatabase db, int userId, int latestRevisionFromServer) {
        db.beginTransaction();
        try {

        // Rows above latestRevisionFromServer are removed before the merge, so a value of 40
        // removes rows at 41 or more. A staged row with such a revision is still copied in
        // afterwards.
        deleteChangesAfterRevision(db, userId, latestRevisionFromServer);

        // Starting every staged row at UNSYNC gives new paths a defined value; the next UPDATE
        // overwrites it only where the existing row holds some other state.
        db.execSQL("UPDATE temp_changes SET isSync = " + SyncState.UNSYNC.getValue());

        // Keep the sync info in the changes table for already existing items.
        db.execSQL("UPDATE temp_changes SET isSync = " +
                "(SELECT changes.isSync" +
                " FROM changes" +
                " WHERE changes.userId = temp_changes.userId" +
                " AND changes.path = temp_changes.path" +
                ") " +
                " WHERE EXISTS (SELECT * FROM changes WHERE" +
                " changes.userId = temp_changes.userId" +
                " AND changes.path = temp_changes.path" +
                " AND changes.isSync != " + SyncState.UNSYNC.getValue() + ")");

        // Insert new changes or replace existing changes (old changes) from the temp change table.
        db.execSQL("INSERT OR REPLACE INTO changes SELECT * FROM temp_changes");

        // Runs after the copy, so it also removes rows just copied in with isDeleted set; a staged
        // deletion for a path that was never in changes therefore leaves no row.
        db.execSQL("DELETE FROM changes" +
                " WHERE EXISTS (SELECT * FROM temp_changes WHERE" +
                " temp_changes.userId = changes.userId" +
                " AND temp_changes.path = changes.path" +
                " AND temp_changes.isDeleted != 0 " +
                ")");

        db.setTransactionSuccessful();
        } finally {
        db.endTransaction();
        }
    }

    /**
     * Lists directories below rootPath for one user, a page at a time, excluding rootPath itself.
     * The row whose path equals CloudPaths.toDirectoryPath(rootPath + "mobile_upload") comes first
     * and the rest follow by displayName. Because the prefix pattern matches any depth, nested
     * folders are included. Each entry is the stored metadata with the row's isSync merged in.
     */
    public static ItemList getFolders(SQLiteDatabase db, int userId, String rootPath, int pageSize, int pageIndex) {
        // The CASE expression has its own ?. SQLite numbers anonymous parameters by their position
        // in the final SQL, and db.query puts the projection before WHERE, so the first
        // selectionArgs entry binds here and userId binds second. Reordering either the projection
        // or selectionArgs shifts every binding.
        String[] projection = new String[] {
                "isSync",
                "metadata",
                "CASE WHEN path = ? THEN 0 ELSE 1 END AS isMobileUpload"
        };
        String selection = "userId = ? " +
                " AND path LIKE ? " +
                " AND path != ? " +
                " AND isDir = 1 " +
                " ORDER BY isMobileUpload ASC , displayName ASC " +
                " LIMIT ? OFFSET ?";
        // A rootPath of "/photos/" gives "/photos/mobile_upload", which is passed through
        // CloudPaths.toDirectoryPath. The row with exactly that path gets isMobileUpload 0 and
        // sorts ahead of every other folder, which all get 1.
        String mobileUploadPath = rootPath + "mobile_upload";
        String[] selectionArgs = new String[] {
                CloudPaths.toDirectoryPath(mobileUploadPath), String.valueOf(userId), rootPath + "%", rootPath, String.valueOf(pageSize), String.valueOf(pageSize * pageIndex)
        };

        JSONObject json = new JSONObject();
        JSONArray array = new JSONArray();

        try {
            json.put("pageIndex", pageIndex);

            Cursor cursor = db.query("changes", projection, selection, selectionArgs, null, null, null);
            if (cursor != null) {
                int isSyncCol = cursor.getColumnIndexOrThrow("isSync");
                int metadataCol = cursor.getColumnIndexOrThrow("metadata");
                for (int i = 0; i < cursor.getCount(); i++) {
                    if (!cursor.moveToPosition(i)) {
                        Log.v(TAG, "Cannot move cursor to next record.");
                        break;
                    }
                    // The column value replaces any isSync key already in the stored JSON, since
                    // JSONObject.put overwrites existing keys.
                    int isSync = cursor.getInt(isSyncCol);
                    String metadata = cursor.getString(metadataCol);
                    JSONObject jsonItem = new JSONObject(metadata);
                    jsonItem.put("isSync", isSync);
                    array.put(jsonItem);
                }
                cursor.close();

                // Get total size
                String queryTotalSizeStatement = "SELECT COUNT(*) FROM changes" +
                        " WHERE userId = ? " +
                        " AND path LIKE ? " +
                        " AND path != ? " +
                        " AND isDir = 1 ";
                // The count has no projection ?, so its arguments start with userId, unlike the
                // listing query above.
                String[] queryTotalSizeArgs = new String[] { String.valueOf(userId), rootPath + "%", rootPath };
                cursor = db.rawQuery(queryTotalSizeStatement, queryTotalSizeArgs);
                if (cursor != null) {
                    cursor.moveToFirst();
                    json.put("totalSize", cursor.getInt(0));
                    cursor.close();
                }
            } else {
                json.put("totalSize", 0);
            }
            json.put("contents", array);
        } catch (Exception e) {
            Log.e(TAG, "getFolders failed", e);
        }

        return new ItemList(json);
    }

    /**
     * Pages through files (isDir = 0) whose path starts with path, so files in nested subfolders
     * are included: "/a/" matches both "/a/x.jpg" and "/a/b/y.jpg". The offset is pageSize *
     * pageIndex, so pageIndex is zero-based; size 20 with index 2 returns rows 40 to 59.
     */
    public static ItemList getFilesInFolder(SQLiteDatabase db, int userId, String path, SortOrder order, int pageSize, int pageIndex) {
        String[] projection = new String[] { "metadata" };
        // The SortOrder constant's name is placed into ORDER BY as the direction for both itemDate
        // and displayName, so its constants must be spelled as SQL accepts. displayName only
        // breaks ties between equal itemDate values.
        String selection = "userId = ? " +
                " AND path LIKE ? " +
                " AND isDir = 0 " +
                " ORDER BY itemDate " + order.name() + ", displayName " + order.name() + " LIMIT ? OFFSET ?;";
        String[] selectionArgs = new String[] {
                String.valueOf(userId), path + "%", String.valueOf(pageSize), String.valueOf(pageSize * pageIndex)
        };

        JSONObject json = new JSONObject();
        JSONArray array = new JSONArray();

        try {
            json.put("pageIndex", pageIndex);

            Cursor cursor = db.query("changes", projection, selection, selectionArgs, null, null, null);
            if (cursor != null) {
                int metadataCol = cursor.getColumnIndexOrThrow("metadata");
                for (int i = 0; i < cursor.getCount(); i++) {
                    if (!cursor.moveToPosition(i)) {
                        Log.v(TAG, "Cannot move cursor to next record.");
                        break;
                    }
                    String metadata = cursor.getString(metadataCol);
                    JSONObject jsonItem = new JSONObject(metadata);
                    array.put(jsonItem);
                }
                cursor.close();

                // Get total size
                String queryTotalSizeStatement = "SELECT COUNT(*) FROM changes" +
                        " WHERE userId = ?  AND path LIKE ? " +
                        " AND isDir = 0 ";
                String[] queryTotalSizeArgs = new String[] { String.valueOf(userId), path + "%" };
                cursor = db.rawQuery(queryTotalSizeStatement, queryTotalSizeArgs);
                if (cursor != null) {
                    cursor.moveToFirst();
                    json.put("totalSize", cursor.getInt(0));
                    cursor.close();
                }
            } else {
                json.put("totalSize", 0);
            }
            json.put("contents", array);
        } catch (Exception e) {
            Log.e(TAG, "getFiles failed", e);
        }

        return new ItemList(json);
    }
    
    /**
     * Pages through the distinct groupDate values of files under path, newest first; because
     * groupDate is yyyy-MM-dd text, descending text order is also descending date order. Each date
     * becomes an empty MediaTags whose only set field is a title holding that text, and
     * getFilesForDate lists the files for one such value.
     */
    public static MetadataList getGroupDates(SQLiteDatabase db, int userId, String path, int pageSize, int pageIndex) {
        String selectStatement = "SELECT groupDate FROM changes" +
                " WHERE userId = ?  AND path LIKE ? " +
                " AND isDir = 0 " +
                " AND groupDate IS NOT NULL " +
                " GROUP BY groupDate ORDER BY groupDate DESC " +
                " LIMIT ? OFFSET ?";
        String[] selectionArgs = new String[] { String.valueOf(userId), path + "%", String.valueOf(pageSize), String.valueOf(pageSize * pageIndex) };

        JSONObject json = new JSONObject();
        JSONArray array = new JSONArray();

        try {
            json.put("pageIndex", pageIndex);

            Cursor cursor = db.rawQuery(selectStatement, selectionArgs);
            if (cursor != null) {
                int groupDateCol = cursor.getColumnIndexOrThrow("groupDate");
                for (int i = 0; i < cursor.getCount(); i++) {
                    if (!cursor.moveToPosition(i)) {
                        Log.v(TAG, "Cannot move cursor to next record.");
                        break;
                    }
                    String groupDate = cursor.getString(groupDateCol);
                    MediaTags tags = MediaTags.empty();
                    tags.setTitle(groupDate);
                    JSONObject jsonItem = new JSONObject(tags.toJsonString());
                    array.put(jsonItem);
                }
                cursor.close();

                // Get total size
                String queryTotalSizeStatement = "SELECT COUNT(*) FROM " +
                        "(SELECT groupDate FROM changes" +
                        " WHERE userId = ?  AND path LIKE ? " +
                        " AND isDir = 0 " +
                        " AND groupDate IS NOT NULL " +
                        " GROUP BY groupDate)";
                String[] queryTotalSizeArgs = new String[] { String.valueOf(userId), path + "%" };
                cursor = db.rawQuery(queryTotalSizeStatement, queryTotalSizeArgs);
                if (cursor != null) {
                    cursor.moveToFirst();
                    json.put("totalSize", cursor.getInt(0));
                    cursor.close();
                }
            } else {
                json.put("totalSize", 0);
            }
            json.put("contents", array);
        } catch (Exception e) {
            Log.e(TAG, "getDates failed", e);
        }

        return new MetadataList(json);
    }

    /**
     * Works like getFilesInFolder with an added groupDate = date filter, so date must be in the
     * stored yyyy-MM-dd form. A file whose timestamp was zero or negative has a NULL groupDate and
     * never matches.
     */
    public static ItemList getFilesForDate(SQLiteDatabase db, int userId, String rootPath, String date, SortOrder order, int pageSize, int pageIndex) {
        String[] projection = new String[] { "metadata" };
        String selection = "userId = ? " +
                " AND path LIKE ? " +
                " AND groupDate = ? " +
                " AND isDir = 0 " +
                " ORDER BY itemDate " + order.name() + ", displayName " + order.name() + " LIMIT ? OFFSET ?;";
        String[] selectionArgs = new String[] {
                String.valueOf(userId), rootPath + "%", date, String.valueOf(pageSize), String.valueOf(pageSize * pageIndex)
        };

        JSONObject json = new JSONObject();
        JSONArray array = new JSONArray();

        try {
            json.put("pageIndex", pageIndex);

            Cursor cursor = db.query("changes", projection, selection, selectionArgs, null, null, null);
            if (cursor != null) {
                int metadataCol = cursor.getColumnIndexOrThrow("metadata");
                for (int i = 0; i < cursor.getCount(); i++) {
                    if (!cursor.moveToPosition(i)) {
                        Log.v(TAG, "Cannot move cursor to next record.");
                        break;
                    }
                    String metadata = cursor.getString(metadataCol);
                    JSONObject jsonItem = new JSONObject(metadata);
                    array.put(jsonItem);
                }
                cursor.close();

                // Get total size
                String queryTotalSizeStatement = "SELECT COUNT(*) FROM changes" +
                        " WHERE userId = ?  AND path LIKE ? " +
                        " AND groupDate = ? " +
                        " AND isDir = 0 ";

                String[] queryTotalSizeArgs = new String[] { String.valueOf(userId), rootPath + "%", date };
                cursor = db.rawQuery(queryTotalSizeStatement, queryTotalSizeArgs);
                if (cursor != null) {
                    cursor.moveToFirst();
                    json.put("totalSize", cursor.getInt(0));
                    cursor.close();
                }
            } else {
                json.put("totalSize", 0);
            }
            json.put("contents", array);
        } catch (Exception e) {
            Log.e(TAG, "getFilesForDate failed", e);
        }

        return new ItemList(json);
    }

    /**
     * Looks up one row by user and path, compared ignoring case through NOCASE, and rebuilds a
     * FileItem from its metadata with isSync merged in. Returns null when there is no row, the
     * cursor is null, or anything throws, such as unparseable metadata.
     */
    public static FileItem getChange(SQLiteDatabase db, int userId, String path) {
        String[] projection = new String[] { "isSync", "metadata" };
        String selection = "userId = ? " +
                " AND path = ? ";
        String[] selectionArgs = new String[] {
                String.valueOf(userId), path
        };

        JSONObject json = null;
        FileItem fileitem = null;
        Cursor cursor = null;
        try {
            cursor = db.query("changes", projection, selection, selectionArgs, null, null, null);
            if (cursor == null || !cursor.moveToFirst())
                return fileitem;
            int isSyncCol = cursor.getColumnIndexOrThrow("isSync");
            int metadataCol = cursor.getColumnIndexOrThrow("metadata");
            int isSync = cursor.getInt(isSyncCol);
            String metadata = cursor.getString(metadataCol);
            json = new JSONObject(metadata);
            json.put("isSync", isSync);
            fileitem = new FileItem(json);
        } catch (Exception e) {
            if (cursor != null) {
                cursor.close();
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return fileitem;
    }

    /**
     * Returns all playlists of one type in a single unpaged result sorted by displayName;
     * pageIndex is fixed at 1 and no LIMIT applies. A row must sit under the playlist media path,
     * have mediaType Playlist and the requested playlistType, and be a directory. With syncedOnly,
     * the UNSYNC value is spliced into the SQL text, and rows equal to it or with NULL isSync are
     * dropped.
     */
    public static ItemList getPlaylists(SQLiteDatabase db, int userId, PlaylistType type, boolean syncedOnly) {
        String[] projection = new String[] { "isSync", "metadata" };
        StringBuilder selectionBuilder = new StringBuilder();
        selectionBuilder.append("userId = ? " +
                                " AND path LIKE ? " +
                                " AND mediaType = ? " +
                                " AND playlistType = ? " +
                                " AND isDir = 1 ");
        if (syncedOnly)
            selectionBuilder.append(" AND isSync != " + SyncState.UNSYNC.getValue());
        selectionBuilder.append(" ORDER BY displayName ASC ");
        String selection = selectionBuilder.toString();
        String[] selectionArgs = new String[] {
                String.valueOf(userId), CloudPaths.getMediaTypePath(MediaType.Playlist) + "%", MediaType.Playlist.getValue(), type.getValue()
        };

        JSONObject json = new JSONObject();
        JSONArray array = new JSONArray();

        try {
            json.put("pageIndex", 1);

            Cursor cursor = db.query("changes", projection, selection, selectionArgs, null, null, null);
            if (cursor != null) {
                int isSyncCol = cursor.getColumnIndexOrThrow("isSync");
                int metadataCol = cursor.getColumnIndexOrThrow("metadata");
                for (int i = 0; i < cursor.getCount(); i++) {
                    if (!cursor.moveToPosition(i)) {
                        Log.v(TAG, "Cannot move cursor to next record.");
                        break;
                    }
                    int isSync = cursor.getInt(isSyncCol);
                    String metadata = cursor.getString(metadataCol);
                    JSONObject jsonItem = new JSONObject(metadata);
                    jsonItem.put("isSync", isSync);
                    array.put(jsonItem);
                }
                cursor.close();

                // Get total size
                StringBuilder queryTotalSizeStatementBuilder = new StringBuilder();
                queryTotalSizeStatementBuilder.append("SELECT COUNT(*) FROM changes" +
                                                      " WHERE userId = ? " +
                                                      " AND path LIKE ? " +
                                                      " AND mediaType = ? " +
                                                      " AND playlistType = ? " +
                                                      " AND isDir = 1 ");
                // The count adds the same isSync filter as the listing so that totalSize matches
                // the rows returned.
                if (syncedOnly)
                    queryTotalSizeStatementBuilder.append(" AND isSync != " + SyncState.UNSYNC.getValue());
                String queryTotalSizeStatement = queryTotalSizeStatementBuilder.toString();
                String[] queryTotalSizeArgs = new String[] {
                        String.valueOf(userId), CloudPaths.getMediaTypePath(MediaType.Playlist) + "%", MediaType.Playlist.getValue(), type.getValue()
                };
                cursor = db.rawQuery(queryTotalSizeStatement, queryTotalSizeArgs);
                if (cursor != null) {
                    cursor.moveToFirst();
                    json.put("totalSize", cursor.getInt(0));
                    cursor.close();
                }
            } else {
                json.put("totalSize", 0);
            }
            json.put("contents", array);
        } catch (Exception e) {
            Log.e(TAG, "getPlaylists failed", e);
        }

        return new ItemList(json);
    }

    /**
     * Pages through distinct (albumTitle, albumArtist) pairs of files under the music media path,
     * ordered by title; NOCASE on both columns makes "Blue" and "blue" one group. For each pair,
     * getFilesByAlbum with page size 1 and index 0 fetches the track with the lowest trackNumber,
     * and that track's thumbPath becomes the group's cover when non-empty. That costs one extra
     * query per group on the page.
     */
    public static MetadataList getAlbumGroups(SQLiteDatabase db, int userId, int pageSize, int pageIndex) {
        StringBuilder selectStatementBuilder = new StringBuilder();
        // Group by album name and album artist uniquely
        selectStatementBuilder.append( "SELECT albumTitle, albumArtist FROM changes" +
                                       " WHERE userId = ?  AND path LIKE ? " +
                                       " AND isDir = 0 " +
                                       " AND albumTitle IS NOT NULL " +
                                       " GROUP BY albumTitle, albumArtist" +
                                       " ORDER BY albumTitle ASC " +
                                       " LIMIT ? OFFSET ?");
        String selectStatement = selectStatementBuilder.toString();
        String[] selectionArgs = new String[] { String.valueOf(userId), CloudPaths.getMediaTypePath(MediaType.Music) + "%", String.valueOf(pageSize), String.valueOf(pageSize * pageIndex) };

        JSONObject json = new JSONObject();
        JSONArray array = new JSONArray();

        try {
            json.put("pageIndex", pageIndex);

            Cursor cursor = db.rawQuery(selectStatement, selectionArgs);
            if (cursor != null) {
                int albumTitleCol = cursor.getColumnIndexOrThrow("albumTitle");
                int albumArtistCol = cursor.getColumnIndexOrThrow("albumArtist");
                for (int i = 0; i < cursor.getCount(); i++) {
                    if (!cursor.moveToPosition(i)) {
                        Log.v(TAG, "Cannot move cursor to next record.");
                        break;
                    }
                    String albumTitle = cursor.getString(albumTitleCol);
                    String albumArtist = cursor.getString(albumArtistCol);
                    MediaTags tags = MediaTags.empty();
                    tags.setAlbumTitle(albumTitle);
                    tags.setAlbumArtist(albumArtist);

                    // albumTitle cannot be null here because of the IS NOT NULL filter; an empty
                    // title skips the cover lookup, and the group is emitted without a thumbnail.
                    if (!albumTitle.isEmpty()) {
                        // Get the first cover art of the album
                        ItemList itemList = getFilesByAlbum(db, userId, albumTitle, albumArtist, 1, 0);
                        if (itemList != null) {
                            List<FileItem> itemListItems = itemList.getItems();
                            if (itemListItems.size() > 0) {
                                String coverArtPath = itemListItems.get(0).getTags().getThumbPath();
                                if (coverArtPath != null && !coverArtPath.isEmpty())
                                    tags.setThumbPath(coverArtPath);
                            }
                        }
                    }
                    JSONObject jsonItem = new JSONObject(tags.toJsonString());
                    array.put(jsonItem);
                }
                cursor.close();

                // Get total size
                StringBuilder queryTotalSizeStatementBuilder = new StringBuilder();
                // Counts grouped pairs, so an album with 12 tracks adds 1 to totalSize.
                queryTotalSizeStatementBuilder.append( "SELECT COUNT(*) FROM " +
                                                       "(SELECT albumTitle, albumArtist FROM changes" +
                                                       " WHERE userId = ?  AND path LIKE ? " +
                                                       " AND isDir = 0 " +
                                                       " AND albumTitle IS NOT NULL " +
                                                       " GROUP BY albumTitle, albumArtist" +
                                                       ")");
                String queryTotalSizeStatement = queryTotalSizeStatementBuilder.toString();
                String[] queryTotalSizeArgs = new String[] { String.valueOf(userId), CloudPaths.getMediaTypePath(MediaType.Music) + "%" };
                cursor = db.rawQuery(queryTotalSizeStatement, queryTotalSizeArgs);
                if (cursor != null) {
                    cursor.moveToFirst();
                    json.put("totalSize", cursor.getInt(0));
                    cursor.close();
                }
            } else {
                json.put("totalSize", 0);
            }
            json.put("contents", array);
        } catch (Exception e) {
            Log.e(TAG, "groupByAlbum failed", e);
        }

        return new MetadataList(json);
    }

    /**
     * Follows the same scheme as getAlbumGroups, keyed on artist alone: distinct artists under the
     * music path, ordered by name. Each artist gets the thumbPath of its first track by
     * trackNumber from getFilesByArtist, when that path is non-empty.
     */
    public static MetadataList getArtistGroups(SQLiteDatabase db, int userId, int pageSize, int pageIndex) {
        String selectStatement = "SELECT artist FROM changes" +
                                 " WHERE userId = ?  AND path LIKE ? " +
                                 " AND isDir = 0 " +
                                 " AND artist IS NOT NULL " +
                                 " GROUP BY artist" +
                                 " ORDER BY artist ASC " +
                                 " LIMIT ? OFFSET ?";
        String[] selectionArgs = new String[] { String.valueOf(userId), CloudPaths.getMediaTypePath(MediaType.Music) + "%", String.valueOf(pageSize), String.valueOf(pageSize * pageIndex) };

        JSONObject json = new JSONObject();
        JSONArray array = new JSONArray();

        try {
            json.put("pageIndex", pageIndex);

            Cursor cursor = db.rawQuery(selectStatement, selectionArgs);
            if (cursor != null) {
                int artistCol = cursor.getColumnIndexOrThrow("artist");
                for (int i = 0; i < cursor.getCount(); i++) {
                    if (!cursor.moveToPosition(i)) {
                        Log.v(TAG, "Cannot move cursor to next record.");
                        break;
                    }
                    String artist = cursor.getString(artistCol);
                    MediaTags tags = MediaTags.empty();
                    tags.setArtist(artist);

                    if (!TextUtils.isEmpty(artist)) {
                        // Get the first cover art of the artist
                        ItemList itemList = getFilesByArtist(db, userId, artist, 1, 0);
                        if (itemList != null) {
                            List<FileItem> itemListItems = itemList.getItems();
                            if (itemListItems.size() > 0) {
                                String coverArtPath = itemListItems.get(0).getTags().getThumbPath();
                                if (!TextUtils.isEmpty(coverArtPath))
                                    tags.setThumbPath(coverArtPath);
                            }
                        }
                    }
                    JSONObject jsonItem = new JSONObject(tags.toJsonString());
                    array.put(jsonItem);
                }
                cursor.close();

                // Get total size
                StringBuilder queryTotalSizeStatementBuilder = new StringBuilder();
                queryTotalSizeStatementBuilder.append( "SELECT COUNT(*) FROM " +
                                                       "(SELECT artist FROM changes" +
                                                       " WHERE userId = ?  AND path LIKE ? " +
                                                       " AND isDir = 0 " +
                                                       " AND artist IS NOT NULL " +
                                                       " GROUP BY artist" +
                                                       ")");
                String queryTotalSizeStatement = queryTotalSizeStatementBuilder.toString();
                String[] queryTotalSizeArgs = new String[] { String.valueOf(userId), CloudPaths.getMediaTypePath(MediaType.Music) + "%" };
                cursor = db.rawQuery(queryTotalSizeStatement, queryTotalSizeArgs);
                if (cursor != null) {
                    cursor.moveToFirst();
                    json.put("totalSize", cursor.getInt(0));
                    cursor.close();
                }
            } else {
                json.put("totalSize", 0);
            }
            json.put("contents", array);
        } catch (Exception e) {
            Log.e(TAG, "groupByArtist failed", e);
        }

        return new MetadataList(json);
    }

    /**
     * Pages through every music file of the user: the path must be under the music media path and
     * mediaType must equal Music. Results are ordered by trackNumber across all albums, then by
     * displayName, and a file under the music path with any other mediaType or none is not listed.
     */
    public static ItemList getSongs(SQLiteDatabase db, int userId, int pageSize, int pageIndex) {
        String[] projection = new String[] { "metadata" };
        String selection = "userId = ? " +
                " AND path LIKE ? " +
                " AND mediaType = ? " +
                " AND isDir = 0 " +
                " ORDER BY trackNumber ASC , displayName ASC " +
                " LIMIT ? OFFSET ?;";
        String[] selectionArgs = new String[] {
                String.valueOf(userId), CloudPaths.getMediaTypePath(MediaType.Music) + "%", MediaType.Music.getValue(), String.valueOf(pageSize), String.valueOf(pageSize * pageIndex)
        };

        JSONObject json = new JSONObject();
        JSONArray array = new JSONArray();

        try {
            json.put("pageIndex", pageIndex);

            Cursor cursor = db.query("changes", projection, selection, selectionArgs, null, null, null);
            if (cursor != null) {
                int metadataCol = cursor.getColumnIndexOrThrow("metadata");
                for (int i = 0; i < cursor.getCount(); i++) {
                    if (!cursor.moveToPosition(i)) {
                        Log.v(TAG, "Cannot move cursor to next record.");
                        break;
                    }
                    String metadata = cursor.getString(metadataCol);
                    JSONObject jsonItem = new JSONObject(metadata);
                    array.put(jsonItem);
                }
                cursor.close();

                // Get total size
                StringBuilder queryTotalSizeStatementBuilder = new StringBuilder();
                queryTotalSizeStatementBuilder.append("SELECT COUNT(*) FROM changes" +
                                                      " WHERE userId = ? " +
                                                      " AND path LIKE ? " +
                                                      " AND mediaType = ? " +
                                                      " AND isDir = 0 ");
                String queryTotalSizeStatement = queryTotalSizeStatementBuilder.toString();
                String[] queryTotalSizeArgs = new String[] {
                        String.valueOf(userId), CloudPaths.getMediaTypePath(MediaType.Music) + "%", MediaType.Music.getValue()
                };
                cursor = db.rawQuery(queryTotalSizeStatement, queryTotalSizeArgs);
                if (cursor != null) {
                    cursor.moveToFirst();
                    json.put("totalSize", cursor.getInt(0));
                    cursor.close();
                }
            } else {
                json.put("totalSize", 0);
            }
            json.put("contents", array);
        } catch (Exception e) {
            Log.e(TAG, "getSongs failed", e);
        }

        return new ItemList(json);
    }

    /**
     * Pages through files under the music path whose albumTitle and albumArtist both equal the
     * given values, ignoring case through NOCASE, in track order. getAlbumGroups calls it with
     * page size 1 to pick a cover.
     */
    public static ItemList getFilesByAlbum(SQLiteDatabase db, int userId, String albumTitle, String albumArtist, int pageSize, int pageIndex) {
        String[] projection = new String[] { "metadata" };
        String selection = "userId = ? " +
                " AND path LIKE ? " +
                " AND albumTitle = ? " +
                " AND albumArtist = ? " +
                " AND isDir = 0 " +
                " ORDER BY trackNumber ASC , displayName ASC " +
                " LIMIT ? OFFSET ?;";
        String[] selectionArgs = new String[] {
                String.valueOf(userId), CloudPaths.getMediaTypePath(MediaType.Music) + "%", albumTitle, albumArtist, String.valueOf(pageSize), String.valueOf(pageSize * pageIndex)
        };

        JSONObject json = new JSONObject();
        JSONArray array = new JSONArray();

        try {
            json.put("pageIndex", pageIndex);

            Cursor cursor = db.query("changes", projection, selection, selectionArgs, null, null, null);
            if (cursor != null) {
                int metadataCol = cursor.getColumnIndexOrThrow("metadata");
                for (int i = 0; i < cursor.getCount(); i++) {
                    if (!cursor.moveToPosition(i)) {
                        Log.v(TAG, "Cannot move cursor to next record.");
                        break;
                    }
                    String metadata = cursor.getString(metadataCol);
                    JSONObject jsonItem = new JSONObject(metadata);
                    array.put(jsonItem);
                }
                cursor.close();

                // Get total size
                StringBuilder queryTotalSizeStatementBuilder = new StringBuilder();
                queryTotalSizeStatementBuilder.append("SELECT COUNT(*) FROM changes" +
                                                      " WHERE userId = ? " +
                                                      " AND path LIKE ? " +
                                                      " AND albumTitle = ? " +
                                                      " AND albumArtist = ? " +
                                                      " AND isDir = 0 ");
                String queryTotalSizeStatement = queryTotalSizeStatementBuilder.toString();
                String[] queryTotalSizeArgs = new String[] {
                        String.valueOf(userId), CloudPaths.getMediaTypePath(MediaType.Music) + "%", albumTitle, albumArtist
                };
                cursor = db.rawQuery(queryTotalSizeStatement, queryTotalSizeArgs);
                if (cursor != null) {
                    cursor.moveToFirst();
                    json.put("totalSize", cursor.getInt(0));
                    cursor.close();
                }
            } else {
                json.put("totalSize", 0);
            }
            json.put("contents", array);
        } catch (Exception e) {
            Log.e(TAG, "getFiles failed", e);
        }

        return new ItemList(json);
    }

    /**
     * Works like getFilesByAlbum but filters on artist only, so an artist's tracks from several
     * albums share one trackNumber order: the track 1 of two albums both come before either track
     * 2.
     */
    public static ItemList getFilesByArtist(SQLiteDatabase db, int userId, String artist, int pageSize, int pageIndex) {
        String[] projection = new String[] { "metadata" };
        String selection = "userId = ? " +
                " AND path LIKE ? " +
                " AND artist = ? " +
                " AND isDir = 0 " +
                " ORDER BY trackNumber ASC , displayName ASC " +
                " LIMIT ? OFFSET ?;";
        String[] selectionArgs = new String[] {
                String.valueOf(userId), CloudPaths.getMediaTypePath(MediaType.Music) + "%", artist, String.valueOf(pageSize), String.valueOf(pageSize * pageIndex)
        };

        JSONObject json = new JSONObject();
        JSONArray array = new JSONArray();

        try {
            json.put("pageIndex", pageIndex);

            Cursor cursor = db.query("changes", projection, selection, selectionArgs, null, null, null);
            if (cursor != null) {
                int metadataCol = cursor.getColumnIndexOrThrow("metadata");
                for (int i = 0; i < cursor.getCount(); i++) {
                    if (!cursor.moveToPosition(i)) {
                        Log.v(TAG, "Cannot move cursor to next record.");
                        break;
                    }
                    String metadata = cursor.getString(metadataCol);
                    JSONObject jsonItem = new JSONObject(metadata);
                    array.put(jsonItem);
                }
                cursor.close();

                // Get total size
                StringBuilder queryTotalSizeStatementBuilder = new StringBuilder();
                queryTotalSizeStatementBuilder.append("SELECT COUNT(*) FROM changes" +
                                                      " WHERE userId = ? " +
                                                      " AND path LIKE ? " +
                                                      " AND artist = ? " +
                                                      " AND isDir = 0 ");
                String queryTotalSizeStatement = queryTotalSizeStatementBuilder.toString();
                String[] queryTotalSizeArgs = new String[] {
                        String.valueOf(userId), CloudPaths.getMediaTypePath(MediaType.Music) + "%", artist
                };
                cursor = db.rawQuery(queryTotalSizeStatement, queryTotalSizeArgs);
                if (cursor != null) {
                    cursor.moveToFirst();
                    json.put("totalSize", cursor.getInt(0));
                    cursor.close();
                }
            } else {
                json.put("totalSize", 0);
            }
            json.put("contents", array);
        } catch (Exception e) {
            Log.e(TAG, "getFiles failed", e);
        }

        return new ItemList(json);
    }

    /**
     * Writes only the isSync column, taken from the item's SyncState, for the row with this user
     * and path. The metadata JSON is left untouched, and readers such as getFolders and getChange
     * take isSync from the column. A missing row is not an error; it logs at verbose level and
     * returns.
     */
    public static void updateSyncState(SQLiteDatabase db, int userId, FileItem fileItem) {
        ContentValues values = new ContentValues();
        values.put("isSync", fileItem.getSyncState().getValue());
        String whereClause = "userId = ? " +
                             " AND path = ? ";
        String[] whereArgs = {String.valueOf(userId), fileItem.getPath()};
        int count = db.update("changes", values, whereClause, whereArgs);
        if (count <= 0) {
            Log.v(TAG, "No record update");
        }
    }
}
