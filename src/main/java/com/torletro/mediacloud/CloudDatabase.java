package com.torletro.mediacloud;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.torletro.mediacloud.cache.ChangesDatabase;
import com.torletro.mediacloud.cache.UserTable;
import com.torletro.mediacloud.model.AccountInfo;
import com.torletro.mediacloud.model.FileItem;
import com.torletro.mediacloud.model.ItemList;
import com.torletro.mediacloud.model.MetadataList;
import com.torletro.mediacloud.model.PlaylistType;

import java.util.Collection;

public class CloudDatabase extends SQLiteOpenHelper {

	private static final String TAG = CloudDatabase.class.getSimpleName();

	private static final String NAME = "cloud.db";
	private static final int VERSION = 5;

	private ChangesDatabase itemTable = new ChangesDatabase();

	private UserTable sessionTable = new UserTable();

	private SQLiteDatabase database;

	protected CloudDatabase(final Context context) {
		super(context, NAME, null, VERSION);
		// Opening a writable database here runs onCreate or onUpgrade at once, so every helper
		// below works on an upgraded schema.
		database = getWritableDatabase();
	}

	@Override
	public void onCreate(final SQLiteDatabase db) {
		// A fresh install is treated as an upgrade from version 0, so each table's upgrade must
		// build everything from scratch when oldVersion is 0.
		onUpgrade(db, 0, VERSION);
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
		Log.v(TAG, "onUpgrade: from " + oldVersion + " to " + newVersion);

		// Both tables see the same version range; raising VERSION needs matching steps in each
		// table's upgrade.
		itemTable.applyPatches(db, oldVersion, newVersion);
		sessionTable.applyPatches(db, oldVersion, newVersion);
	}

	@Override
	public void close() {
		super.close();
		// After close, every helper here passes a null database to the table, so the instance is
		// not reusable.
		database = null;
	}

	protected final void saveItems(final int id, final Collection<FileItem> items) {
		itemTable.replaceChanges(database, id, items);
	}

	protected final void deleteItems(final int id, final Collection<FileItem> items) {
		// Despite the name, this writes the items into the temporary changes table rather than
		// deleting rows.
		itemTable.insertTempChanges(database, id, items);
	}

	protected final void saveItem(final int id, final FileItem item) {
		itemTable.insertChange(database, id, item);
	}

	protected final void removeItem(final int id, final String fullPath) {
		itemTable.deleteChange(database, id, fullPath);
	}

	protected final void clearItems() {
		// Creates the temporary changes table; purgeAll drops it, so calls that use that table
		// belong between the two.
		itemTable.createTempChangesTable(database);
	}

	protected final void purgeAll() {
		itemTable.dropTempChangesTable(database);
	}

	protected final ItemList queryItem(final int id, final String fullPath, final int count) {
		return itemTable.getTempSyncItems(database, id, fullPath, count);
	}

	protected final void removeById(final int id, final int uniqueID) {
		itemTable.commitTempChanges(database, id, uniqueID);
	}

	protected final ItemList queryPage(final int id, final String fullPath, final int index, final int count) {
		return itemTable.getFolders(database, id, fullPath, index, count);
	}

	protected final ItemList queryPageBy(final int id, final String fullPath, final SortOrder sort, final int index, final int count) {
		return itemTable.getFilesInFolder(database, id, fullPath, sort, index, count);
	}

	protected final FileItem findItem(final int id, final String fullPath) {
		return itemTable.getChange(database, id, fullPath);
	}

	protected final ItemList queryItems(final int id, final PlaylistType type, final boolean recursive) {
		return itemTable.getPlaylists(database, id, type, recursive);
	}

	protected final MetadataList queryCount(final int id, final int index, final int count) {
		return itemTable.getAlbumGroups(database, id, index, count);
	}

	protected final MetadataList queryBounds(final int id, final int index, final int count) {
		return itemTable.getArtistGroups(database, id, index, count);
	}

	protected final ItemList queryPageByName(final int id, final String fullPath, final String album, final int index, final int count) {
		return itemTable.getFilesByAlbum(database, id, fullPath, album, index, count);
	}

	protected final ItemList queryPageOf(final int id, final String fullPath, final int index, final int count) {
		return itemTable.getFilesByArtist(database, id, fullPath, index, count);
	}

	protected final ItemList queryRange(final int id, final int index, final int count) {
		return itemTable.getSongs(database, id, index, count);
	}

	protected final MetadataList countPage(final int id, final String fullPath, final int index, final int count) {
		return itemTable.getGroupDates(database, id, fullPath, index, count);
	}

	protected final ItemList queryPageWith(final int id, final String fullPath, final String date, final SortOrder sort, final int index, final int count) {
		return itemTable.getFilesForDate(database, id, fullPath, date, sort, index, count);
	}

	protected final void updateItem(final int id, final FileItem item) {
		itemTable.updateSyncState(database, id, item);
	}

	protected final void setListener(final AccountInfo info) {
		sessionTable.saveSignInUser(database, info);
	}

	protected final int getSignInUserId() {
		return sessionTable.getSignInUserId(database);
	}

	protected final String getAccountName() {
		return sessionTable.getSignInDisplayName(database);
	}

	protected final String getAccessToken() {
		return sessionTable.getSignInAccessToken(database);
	}

	protected final void clearSession() {
		sessionTable.clearSignIn(database);
	}
}
