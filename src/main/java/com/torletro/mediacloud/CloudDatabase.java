/*
 * Opens the SQLite file cloud.db and routes every read and write to two table helpers, one for
 * file changes and one for the signed-in user. The constructor opens a writable handle once, and
 * each method passes that same handle to its helper, so callers never touch SQLiteDatabase
 * directly. Creation and upgrade share one path that lets each helper apply its own schema
 * patches.
 */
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
	/**
	 * Passed to the helper base; when an installed database has a lower stored version, onUpgrade
	 * runs with that old value and this one, for example 4 to 5.
	 */
	private static final int VERSION = 5;

	private ChangesDatabase changesTable = new ChangesDatabase();

	private UserTable userTable = new UserTable();

	private SQLiteDatabase database;

	protected CloudDatabase(final Context context) {
		super(context, NAME, null, VERSION);
		// getWritableDatabase runs onCreate or onUpgrade when needed before returning, so the
		// schema is current once construction ends; this one handle serves every method below.
		database = getWritableDatabase();
	}

	@Override
	public void onCreate(final SQLiteDatabase db) {
		// A new file has no schema, so starting the upgrade at version 0 lets the helpers apply
		// every patch up to VERSION through the same code an upgrade uses, for example
		// onUpgrade(db, 0, 5).
		onUpgrade(db, 0, VERSION);
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
		Log.v(TAG, "onUpgrade: from " + oldVersion + " to " + newVersion);

		// Both helpers receive the db argument rather than the field, since the field is not yet
		// assigned while getWritableDatabase is still running inside the constructor.
		changesTable.applyPatches(db, oldVersion, newVersion);
		userTable.applyPatches(db, oldVersion, newVersion);
	}

	@Override
	public void close() {
		super.close();
		// Clears the cached handle after the helper closes it; the methods below pass this field
		// on, so they need a fresh instance after close.
		database = null;
	}

	protected final void replaceChanges(final int id, final Collection<FileItem> items) {
		changesTable.replaceChanges(database, id, items);
	}

	protected final void insertTempChanges(final int id, final Collection<FileItem> items) {
		changesTable.insertTempChanges(database, id, items);
	}

	protected final void saveItem(final int id, final FileItem item) {
		changesTable.insertChange(database, id, item);
	}

	protected final void removeItem(final int id, final String fullPath) {
		changesTable.deleteChange(database, id, fullPath);
	}

	protected final void createTempChangesTable() {
		// Creates the temporary changes table; dropTempChangesTable drops it, so calls that use
		// that table belong between the two.
		changesTable.createTempChangesTable(database);
	}

	protected final void dropTempChangesTable() {
		changesTable.dropTempChangesTable(database);
	}

	protected final ItemList getTempSyncItems(final int id, final String fullPath, final int count) {
		return changesTable.getTempSyncItems(database, id, fullPath, count);
	}

	protected final void commitTempChanges(final int id, final int uniqueID) {
		changesTable.commitTempChanges(database, id, uniqueID);
	}

	protected final ItemList getFolders(final int id, final String fullPath, final int index, final int count) {
		return changesTable.getFolders(database, id, fullPath, index, count);
	}

	protected final ItemList getFilesInFolder(final int id, final String fullPath, final SortOrder sort, final int index, final int count) {
		return changesTable.getFilesInFolder(database, id, fullPath, sort, index, count);
	}

	protected final FileItem getChange(final int id, final String fullPath) {
		return changesTable.getChange(database, id, fullPath);
	}

	protected final ItemList getPlaylists(final int id, final PlaylistType type, final boolean recursive) {
		return changesTable.getPlaylists(database, id, type, recursive);
	}

	protected final MetadataList getAlbumGroups(final int id, final int index, final int count) {
		return changesTable.getAlbumGroups(database, id, index, count);
	}

	protected final MetadataList getArtistGroups(final int id, final int index, final int count) {
		return changesTable.getArtistGroups(database, id, index, count);
	}

	protected final ItemList getFilesByAlbum(final int id, final String fullPath, final String album, final int index, final int count) {
		return changesTable.getFilesByAlbum(database, id, fullPath, album, index, count);
	}

	protected final ItemList getFilesByArtist(final int id, final String fullPath, final int index, final int count) {
		return changesTable.getFilesByArtist(database, id, fullPath, index, count);
	}

	protected final ItemList getSongs(final int id, final int index, final int count) {
		return changesTable.getSongs(database, id, index, count);
	}

	protected final MetadataList getGroupDates(final int id, final String fullPath, final int index, final int count) {
		return changesTable.getGroupDates(database, id, fullPath, index, count);
	}

	protected final ItemList getFilesForDate(final int id, final String fullPath, final String date, final SortOrder sort, final int index, final int count) {
		return changesTable.getFilesForDate(database, id, fullPath, date, sort, index, count);
	}

	/**
	 * Goes to the helper's sync-state update rather than the insert used by saveItem.
	 */
	protected final void updateItem(final int id, final FileItem item) {
		changesTable.updateSyncState(database, id, item);
	}

	protected final void saveSignInUser(final AccountInfo info) {
		userTable.saveSignInUser(database, info);
	}

	protected final int getSignInUserId() {
		return userTable.getSignInUserId(database);
	}

	protected final String getAccountName() {
		return userTable.getSignInDisplayName(database);
	}

	protected final String getAccessToken() {
		return userTable.getSignInAccessToken(database);
	}

	/**
	 * Clears only the stored sign-in through the user helper; change rows are not touched here.
	 */
	protected final void clearSession() {
		userTable.clearSignIn(database);
	}
}
