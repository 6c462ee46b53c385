/*
 * Serves a media-type-specific playlist tree from a local SQLite database, with playlists in
 * "playlists" and their member rows in "media_playlists_map". Browse has three cases chosen by the
 * request path: an empty path lists playlists, a path starting with the cloud prefix lists a cloud
 * playlist's items, and any other path is read as a local playlist id. Every member item is
 * resolved through the MediaHandler by _id. Cloud results arrive through callbacks while the
 * calling thread waits. Browse, create, destroy and update all hold one static lock, so they run
 * one at a time across every instance.
 */
package com.torletro.spark.loader;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;
import android.util.Log;

import com.torletro.callback.AsyncCallback;
import com.torletro.database.LocalDatabaseHelper;
import com.torletro.mediacloud.CloudManager;
import com.torletro.mediacloud.model.FileItem;
import com.torletro.mediacloud.model.ItemList;
import com.torletro.mediacloud.model.PlaylistType;
import com.torletro.mediacloud.util.CloudPaths;
import com.torletro.spark.didl.BrowseRequest;
import com.torletro.spark.didl.BrowseResult;
import com.torletro.spark.didl.DidlObject;
import com.torletro.spark.didl.ItemObject;
import com.torletro.spark.didl.Metadata;
import com.torletro.spark.didl.Resource;
import com.torletro.ads.BitmapUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Each public operation opens its own LocalDatabaseHelper and closes it before returning, so no
 * connection is kept between calls.
 */
public class PlaylistProvider extends com.torletro.spark.didl.ObjectRouter {
    private static final String TAG = PlaylistProvider.class.getSimpleName();
    /**
     * Static rather than per-instance, so providers for different media types also serialize
     * against one another.
     */
    private static Object LOCK = new Object();
    /**
     * Any browse path that begins with this prefix is sent to the cloud manager rather than to the
     * local tables.
     */
    private static final String cloudPrefix = CloudPaths.getPlaylistPath();

    private static String PLAYLIST_PROJECTION[] = new String[] {
        "_id",
        "name",
        "date_added"
    };

    /**
     * Columns read from media_playlists_map; "_id" is the map row id, while "item_id" is the media
     * item id that is looked up through the item provider.
     */
    private static String MAP_PROJECTION[] = new String[] {
        "_id",
        "playlist_id",
        "item_id",
        "type"
    };

    private static String SORT_ORDER = "name ASC";

    private Context context = null;
    private MediaHandler itemProvider = null;
    /**
     * Stored as the playlist "category" and the map row "type". 1, 2 and 3 select the Music, Video
     * and Photo cloud playlist types, and 1 also selects the multi-image cover art.
     */
    int mediaType = 0;

    public PlaylistProvider(Context c, String objectId, String mimeType, MediaHandler handler, int type) {
        super(objectId, mimeType);
        context = c;
        itemProvider = handler;
        mediaType = type;
    }

    /**
     * Fills result with one page of children for request.path. Local rows are paged with
     * startIndex and limit, while cloud results are appended without paging. The lock stays held
     * while waiting for the cloud, so other locked calls block until the callback arrives.
     */
    @Override
    public final void browse(BrowseRequest request, BrowseResult result) {
        synchronized (LOCK) {
            LocalDatabaseHelper databaseHelper = new LocalDatabaseHelper(context);
            Log.d(TAG, "Playlist browse " + request.objectId);
            SQLiteDatabase db_android = databaseHelper.getReadableDatabase();

            Cursor cursor = null;
            // Top level: this lists playlists of this provider's category, ordered by name.
            if (request.path == null || request.path.length() == 0) {
                String[] conditionArgs = {String.valueOf(mediaType)};

                // The playlist table
                cursor = db_android.query("playlists", PLAYLIST_PROJECTION,
                                                      "category =?",
                                                      conditionArgs,
                                                      null, null, SORT_ORDER);
                if (cursor == null) {
                    // Should not happen.
                    databaseHelper.close();
                    result.setTotalMatches(0);
                    return;
                }
                
                final int   idColumnIndex   = cursor.getColumnIndexOrThrow("_id");
                final int   nameColumnIndex = cursor.getColumnIndexOrThrow("name");
                final int   count           = cursor.getCount();
                final long  startIndex      = request.startIndex;
                // Clamps the page end to count and also falls back to count if the long sum
                // overflows to a negative. For example, start 10, limit 20 and count 25 give 30,
                // which exceeds 25, so the end is 25. Start 0, limit 10 and count 25 give an end
                // of 10.
                final long  endIndex        = ((startIndex + request.limit) <= count && (startIndex + request.limit) >= 0)
                                            ? (startIndex + request.limit)
                                            : count;
                
                // An out-of-range start adds nothing and leaves the total unset here; the cloud
                // step below then runs only for a first page with no local playlists.
                if (startIndex >= 0 && startIndex < count) {
                    // The cast is safe here because startIndex has just been checked to lie below
                    // the int count.
                    for (int i = (int) startIndex; i < endIndex; ++i) {
                        cursor.moveToPosition(i);
                        final int    _id               = cursor.getInt(idColumnIndex);
                        // Top-level playlist objects use the bare playlists._id as their id.
                        // Search, by contrast, prefixes it with the request's object id.
                        final String objectID          = String.valueOf(_id);
                        final String objectTitle       = cursor.getString(nameColumnIndex);
                        final Metadata cursorMetaData  = new Metadata();                        
                        cursorMetaData.putValue("title", objectTitle);
                        cursorMetaData.putValue("upnpclass", "object.container");
                        // Music playlists get a composite cover built from several items. Every
                        // other type borrows art and orientation from a single item.
                        if (mediaType == 1) {
                            String albumArtURI = loadAlbumArt(objectID, request, db_android, context);
                            if (TextUtils.isEmpty(albumArtURI))
                                albumArtURI = "";
                            cursorMetaData.putValue("albumArtURI", albumArtURI);
                        } else {            
                            // albumArtInfo stays null when the playlist has no member rows, and
                            // then neither an albumArtURI value nor a resource is added.
                            AlbumArtInfo albumArtInfo = null;
                            final String cursor_args[] = { objectID };
                            Cursor playlistItemsCursor = db_android.query("media_playlists_map", MAP_PROJECTION,
                                                                  "playlist_id = ?", cursor_args,
                                                                  null, null, null);
                            if (playlistItemsCursor == null) {
                                // Should not happen.
                            }
                            else if (playlistItemsCursor.getCount() == 0) {
                                playlistItemsCursor.close();
                                playlistItemsCursor = null;
                            }
                            else {
                                final int   COLUMN_INDEX_ITEM_ID = playlistItemsCursor.getColumnIndexOrThrow("item_id");
                                // Only the first map row is used. The query has no ORDER BY, so
                                // which member supplies the art is whatever order SQLite returns.
                                playlistItemsCursor.moveToFirst();
                                final int itemID = playlistItemsCursor.getInt(COLUMN_INDEX_ITEM_ID);
                                playlistItemsCursor.close();
                                playlistItemsCursor = null;
                                final DidlObject didlObject = fetchItem(String.valueOf(itemID), request);
                                if (didlObject != null) {
                                    // The default of "0" is kept only when the item has no
                                    // resources. Otherwise the first resource's attribute replaces
                                    // it.
                                    String orientation = "0";
                                    if (didlObject.metadata.getFirstResource() != null)
                                        orientation = didlObject.metadata.getFirstResource().getAttribute("orientation");
                                    final String albumArtUri = didlObject.metadata.getAlbumArtUri();
                                    albumArtInfo = new AlbumArtInfo(albumArtUri, orientation);
                                } else {
                                    albumArtInfo = new AlbumArtInfo("", "0");
                                }
                            }
                            // An item that could not be resolved still yields an empty URI and an
                            // orientation of "0", so the container keeps a consistent shape.
                            if (albumArtInfo != null) {
                                if (albumArtInfo.albumArtUri == null)
                                    cursorMetaData.putValue("albumArtURI", "");
                                else 
                                    cursorMetaData.putValue("albumArtURI", albumArtInfo.albumArtUri);
                                Resource resource = new Resource();
                                resource.setAttribute("orientation", String.valueOf(albumArtInfo.orientation));
                                cursorMetaData.addResource(resource);
                            }
                        }
                        // The parent is request.path, which is null or empty in this branch.
                        result.addResult(new com.torletro.spark.didl.ItemObject(objectID, request.path, cursorMetaData));
                    }
                    // The full local count is reported, not the page size, so a client can page
                    // through the rest.
                    result.setTotalMatches(count);
                }             
                
                // A labeled block, so the default case of the switch can skip the whole cloud step
                // without throwing.
                fetchCloud:
                if (endIndex == count && (startIndex < count || startIndex == 0)) { // Fetch the cloud playlists once all local playlists have been listed.
                    try {
                        final Thread threadCaller = Thread.currentThread();
                        final AtomicBoolean onThread = new AtomicBoolean(true);
                        PlaylistType pType;
                        // Only media types 1 to 3 have a cloud playlist type. Any other value logs
                        // a warning and leaves the result local-only.
                        switch (mediaType) {
    	                    case 1: {
    	                        pType = PlaylistType.Music;
                                break;
    	                    }
                            case 2: {
                                pType = PlaylistType.Video;
                                break;
                            }
                            case 3: {
                                pType = PlaylistType.Photo;
                                break;
                            }
                            default: {
                                Log.w(TAG, "Unsupport playlist type with media type = " + mediaType);
    	                        break fetchCloud;
                            }
                        }
                        final CloudManager cloudMgr = CloudManager.getInstance(context);
                        // Each callback ends by releasing the manager and clearing onThread under
                        // the caller-thread monitor, which wakes the wait below.
                        cloudMgr.getSyncPlaylists(pType, new AsyncCallback() {
                            @Override
                            public void onSuccess(Object object) {
                                ItemList playlists = (ItemList)object;
                                for (FileItem playlist : (List<FileItem>) playlists.getItems()) {
                                    Metadata playlistMetadata = new Metadata();
                                    playlistMetadata.putValue("title", playlist.getDisplayTitle());
                                    playlistMetadata.putValue("upnpclass", "object.container");
                                    // The cloud playlist's local state is used as an item _id for
                                    // the item provider, and an empty request lets the provider's
                                    // defaults apply. When no item matches, the entry is still
                                    // added but without an albumArtURI.
                                    DidlObject itemObj = fetchItem(String.valueOf(playlist.getLocalState()), new BrowseRequest());
                                    if (itemObj != null) {
                                        // Music takes the thumbnail path from the cloud playlist's
                                        // tags; other types take the resolved local item's album
                                        // art.
                                        final String albumArtURI = (mediaType == 1) 
                                            ? playlist.getTags().getThumbPath()
                                            : itemObj.metadata.getAlbumArtUri();
                                        playlistMetadata.putValue("albumArtURI",
                                                         TextUtils.isEmpty(albumArtURI) ? "" : albumArtURI);
                                    }
                                    ItemObject playlistObject = new ItemObject(playlist.getPath(), "", playlistMetadata);
                                    result.addResult(playlistObject);
                                }
                                // The cloud playlist total is added on top of the local count
                                // already set, so the total covers both sources.
                                result.setTotalMatches(result.getTotalMatches() + playlists.getTotalSize());
                                cloudMgr.release();
                                // Setting the flag and notifying under the same monitor the caller
                                // waits on means a callback that finishes before the caller
                                // reaches wait() leaves the flag false, and the caller does not
                                // block.
                                synchronized (threadCaller) {
                                    onThread.set(false);
                                    threadCaller.notify();
                                }
                            }
                            @Override
                            public void onError(Object notused) {
                                cloudMgr.release();
                                synchronized (threadCaller) {
                                    onThread.set(false);
                                    threadCaller.notify();
                                }
                            }
                        });
                        // The flag check keeps the caller from waiting if the callback already
                        // ran, including a callback run synchronously on this thread. Any
                        // exception here, including an interrupt, is only logged.
                        synchronized (threadCaller) {
                            if (onThread.get()) threadCaller.wait();
                        }                    
                    } catch(Exception e) {
                        Log.e(TAG, "getCloudPlaylistsSync failed", e);                        
                    }
                }                 
            } else if (request.path.indexOf(cloudPrefix) == 0) {
                    // The path is passed to the cloud manager as the playlist identifier, and the
                    // caller waits for the result using the same flag-and-notify scheme as above.
                    try {
                        final Thread threadCaller = Thread.currentThread();
                        final AtomicBoolean onThread = new AtomicBoolean(true);
                        final CloudManager cloudMgr = CloudManager.getInstance(context);
                        cloudMgr.getSyncPlaylistContent(request.path, new AsyncCallback() {
                            @Override
                            public void onSuccess(Object object) {
                                int totalCount = 0;
                                ItemList playlist = (ItemList)object;
                                for (FileItem pItmCloud : (List<FileItem>) playlist.getItems()) {
                                    final String localFilePath = String.valueOf(pItmCloud.getLocalState());
                                    DidlObject itemObj = fetchItem(localFilePath, new BrowseRequest());
                                    if (itemObj != null) {
                                        // Each resolved local item takes the cloud entry's path as
                                        // its id, so later operations address it through the cloud
                                        // path.
                                        itemObj.setId(pItmCloud.getPath());
                                        result.addResult(itemObj);
                                        ++totalCount;
                                    }
                                }
                                // The total counts only entries that resolved to a local item, so
                                // it can be smaller than the cloud playlist's size. The cloud
                                // contents are not paged.
                                result.setTotalMatches(totalCount);
                                cloudMgr.release();
                                synchronized (threadCaller) {
                                    onThread.set(false);
                                    threadCaller.notify();
                                }
                            }
                            @Override
                            public void onError(Object notused) {
                                cloudMgr.release();
                                synchronized (threadCaller) {
                                    onThread.set(false);
                                    threadCaller.notify();
                                }
                            }
                        });

                        synchronized (threadCaller) {
                            if (onThread.get()) threadCaller.wait();
                        }
                    } catch(Exception e) {
                        Log.e(TAG, "getCloudPlaylistContentSync failed", e);
                    }
            } else {
                // Clean up stale entries in this playlist
                deleteStaleItems(db_android, request);

                // Runs after the stale rows are pruned, so count and paging reflect only map rows
                // whose items still exist.
                String[] conditionArgs = {request.path};
                cursor = db_android.query("media_playlists_map", MAP_PROJECTION, "playlist_id = ?",
                                                      conditionArgs,
                                                      null, null, null);
                if (cursor == null) {
                    // Should not happen.
                    databaseHelper.close();
                    result.setTotalMatches(0);
                    return;
                }
                // The same page-end clamp as at the top level applies, this time over the
                // playlist's map rows.
                final int   idColumnIndex   = cursor.getColumnIndexOrThrow("_id");
                final int   itemIdColumnIndex = cursor.getColumnIndexOrThrow("item_id");
                final int   count         = cursor.getCount();
                final long  startIndex    = request.startIndex;
                final long  endIndex        = ((startIndex + request.limit) <= count && (startIndex + request.limit) >= 0)
                                            ? (startIndex + request.limit)
                                            : count;
                
                if (startIndex >= 0 && startIndex < count) {
                    int totalCount = 0;
                    for (int i = (int) startIndex; i < endIndex; ++i) {
                        cursor.moveToPosition(i);
                        final int    _id               = cursor.getInt(idColumnIndex);

                        // The media item id comes from item_id. The map row _id read above becomes
                        // the object's id instead.
                        final String objectID          = String.valueOf(cursor.getInt(itemIdColumnIndex));

                        DidlObject itemObj = fetchItem(objectID, request);
                        if (itemObj != null) {
                            // Replacing the item's id with the map row _id lets destroyObject
                            // remove this one entry even when the same item appears more than
                            // once.
                            itemObj.setId(String.valueOf(_id));
                            result.addResult(itemObj);
                            ++totalCount;
                        }
                    }
                    // A first page where no row resolved reports zero matches. Otherwise the raw
                    // row count is reported, even if some rows on the page were skipped.
                    if (startIndex == 0 && totalCount == 0)
                        result.setTotalMatches(0);
                    else
                        result.setTotalMatches(count);
                    // Runs only when the page was in range, so an empty page keeps its ids
                    // untouched.
                    result.prefixIds(request.path);
                }             
                
            }
            // Closes whichever playlist or map cursor a local branch opened. The cloud branch
            // never assigns cursor.
            if (cursor != null)
                cursor.close();
            
            databaseHelper.close();   
        }//synchronized 
    }

    /**
     * With an empty path this creates one playlist named after items[0]. Otherwise each entry of
     * items is appended to playlist request.path. Created ids are request.objectId, "_", and the
     * new row id. JSON and SQLite errors end the loop but keep results already added.
     */
    @Override
    public final void createObject(BrowseRequest request, org.json.JSONArray items, BrowseResult result) {
        synchronized(LOCK) {
            LocalDatabaseHelper databaseHelper = new LocalDatabaseHelper(context);
            Log.d(TAG, "Playlist createObject " + request.objectId);
            SQLiteDatabase db_android = databaseHelper.getWritableDatabase();
            android.content.ContentValues values = new android.content.ContentValues();
            try {
                if (request.path == null || request.path.length() == 0) {
                    // The name comes from the first array element only, and date_added is stored
                    // in seconds.
                    values.put("name", items.getString(0));
                    values.put("category", mediaType);
                    values.put("date_added", System.currentTimeMillis() / 1000);
                    long rowId = db_android.insertOrThrow("playlists", null, values);
                    // Row id 7 under objectId "pl", for example, gives "pl_7".
                    String objectId = request.objectId + "_" + String.valueOf(rowId);
                    result.addResult(new com.torletro.spark.didl.ItemObject(objectId, request.path, null));
                } else {
                    for (int i=0; i < items.length(); ++i) {
                        String itemId = items.getString(i);
                        // The suffix after the last underscore is used, so "x_12" gives "12". An
                        // id with no underscore is used whole, because lastIndexOf returns -1.
                        String _id = itemId.substring(itemId.lastIndexOf("_")+1);
                        // Query item_id by _id if input itemId is playlist.
                        if (itemId.indexOf("playlist") != -1) {                            
                            // For ids containing "playlist", the suffix is a map row _id, the same
                            // form browse gives playlist entries. It is swapped for that row's
                            // item_id, and the entry is skipped when no row matches.
                            Cursor cursor = db_android.query("media_playlists_map", new String[] {"_id", "item_id"},
                                "_id = ?", new String[] {_id}, 
                                null, null, null);
                            if (cursor == null || cursor.getCount() == 0)
                                _id = "";
                            else {
                                final int   columnIndex   = cursor.getColumnIndexOrThrow("item_id");
                                cursor.moveToFirst();
                                _id = String.valueOf(cursor.getInt(columnIndex));
                                cursor.close();
                            }
                            // A map row id that does not resolve adds nothing and yields no result
                            // for that entry.
                            if (_id.equals(""))
                                continue;
                        }
                        values.put("item_id", _id);
                        values.put("playlist_id", request.path);
                        values.put("type", mediaType);                       
                        // Get max play order and set it to the item
                        final String colum = "MAX(play_order)";
                        // MAX() is an aggregate, so this returns one row even for an empty
                        // playlist. The count check guards the cursor read.
                        Cursor cursor = db_android.query("media_playlists_map", new String[] {"_id", "playlist_id", colum},
                            "playlist_id = ?", new String[] {request.path}, 
                            null, null, null);
                        int max_order = 0; 
                        if (cursor != null && cursor.getCount() != 0) {
                            final int   columnIndex   = cursor.getColumnIndexOrThrow(colum);
                            cursor.moveToFirst();
                            max_order = cursor.getInt(columnIndex);
                            cursor.close();
                        }
                        // Appends at the end. With existing orders 1, 2 and 3 the new row gets 4;
                        // a playlist with no rows starts at 1. The same values object is reused,
                        // and every key is overwritten on each pass.
                        values.put("play_order", ++max_order);
                        long rowId = db_android.insertOrThrow("media_playlists_map", null, values);
                        String objectId = request.objectId + "_" + String.valueOf(rowId);
                        result.addResult(new com.torletro.spark.didl.ItemObject(objectId, request.path, null));
                    }
                }
            } catch (JSONException e) {
               e.printStackTrace();
            } catch (SQLiteException ex) {
               Log.e(TAG, "SQLiteException in createObject", ex);
            } finally {
               databaseHelper.close();
            }
       } // synchronized   
    }
    
    /**
     * Looks up a single media item by _id through the item provider and returns it, or null when
     * nothing matches. The caller's request is copied so its paging fields stay untouched.
     */
    private DidlObject fetchItem(String path, BrowseRequest request) {
        final String cursor_args[] = { path };
    
        BrowseRequest reqChild = new BrowseRequest(request);
        // Forces a one-row page starting at 0, whatever page the outer request asked for.
        reqChild.startIndex = 0;
        reqChild.limit = 1;
        BrowseResult browseResult = new BrowseResult();
        itemProvider.queryItems("_id = ?", 
                                       cursor_args, 
                                       null, 
                                       reqChild, 
                                       browseResult);
        if (browseResult.size() > 0) {
            return browseResult.getResult(0);
        }
        return null;
    }

    /**
     * Deletes by the id suffix after the last underscore. Inside a playlist it removes map rows;
     * at the top level it removes playlists together with all of their map rows. Only the
     * top-level case adds a result, echoing the first id given.
     */
    @Override
    public final void destroyObject(BrowseRequest request, org.json.JSONArray items, BrowseResult result) {
        synchronized (LOCK) {
            LocalDatabaseHelper databaseHelper = new LocalDatabaseHelper(context);
            Log.d(TAG, "Playlist destroyObject " + request.objectId);
            SQLiteDatabase db_android = databaseHelper.getWritableDatabase();
        try {
            String where = "";
            List<String> whereArgs = new ArrayList<String>();
            // Map rows are deleted only within request.path, so an id from another playlist
            // matches nothing.
            if (request.path != null && request.path.length() != 0) {
                where += "playlist_id = ?";
                whereArgs.add(request.path);
                where += " AND _id IN (";
                // Builds one placeholder per item. Three items give "playlist_id = ? AND _id IN
                // (?,?,?)".
                for (int i=0; i < items.length(); ++i) {
                    String itemId = items.getString(i);
                    String _id = itemId.substring(itemId.lastIndexOf("_")+1);
                    where += "?";
                    whereArgs.add(_id);
                    if (i < items.length() - 1)
                        where += ",";
                }
                where += ")";
                db_android.delete("media_playlists_map", where, whereArgs.toArray(new String[whereArgs.size()]));
            } else {
                where += "_id IN (";
                for (int i=0; i < items.length(); ++i) {
                   String itemId = items.getString(i);
                   String _id = itemId.substring(itemId.lastIndexOf("_")+1);
                   where += "?";
                   whereArgs.add(_id);
                   if (i < items.length() - 1)
                       where += ",";
                }
                where += ")";
                // The same argument array serves both deletes. The second swaps the column name,
                // so "_id IN (?,?)" becomes "playlist_id IN (?,?)" and removes every member row of
                // the deleted playlists.
                String[] args = whereArgs.toArray(new String[whereArgs.size()]);
                db_android.delete("playlists", where, args);
                
                // In case that the playlist object has associate items, delete them, too.
                db_android.delete("media_playlists_map", where.replace("_id", "playlist_id"), args);
                result.addResult(new com.torletro.spark.didl.ItemObject(items.getString(0), request.path, null));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            databaseHelper.close();
        }
      }
    }

    /**
     * Renames the playlist whose _id equals request.path. An empty path changes nothing and adds
     * no result.
     */
    @Override
    public final void updateObject(BrowseRequest request, String newName, BrowseResult result) {
       synchronized (LOCK) { 
            LocalDatabaseHelper databaseHelper = new LocalDatabaseHelper(context);
            Log.d(TAG, "Playlist updateObject " + request.objectId);
            SQLiteDatabase db_android = databaseHelper.getWritableDatabase();
            try {
                if (request.path != null && request.path.length() != 0) {
                    android.content.ContentValues values = new android.content.ContentValues();
                    values.put("name", newName);
                    db_android.update("playlists", values, "_id= ?", new String[] {request.path});
                    result.addResult(new com.torletro.spark.didl.ItemObject(request.path, null, null));
                }
            } finally {
                databaseHelper.close();
            }
      }
    }

    /**
     * Matches playlists of this category by exact name at the top level only, paged like browse.
     * It does not take LOCK. Ids are request.objectId, "_", and the row id, with request.objectId
     * as the parent.
     */
    @Override
    public final void search(BrowseRequest request, String searchCriteria, BrowseResult result) {
        LocalDatabaseHelper databaseHelper = new LocalDatabaseHelper(context);
        Log.d(TAG, "Playlist search " + request.objectId);
        SQLiteDatabase db_android = databaseHelper.getWritableDatabase();
        try {
            if (request.path == null || request.path.length() == 0) {
                // mediaType is an int field, so concatenating it into the clause adds only digits.
                // The name itself is bound as an argument.
                String where = "";
                where += "category=" + mediaType;
                where += " AND name =?";
                // Takes the text after the last '=': "name=Road" gives "Road", and "a=b=c" gives
                // "c". Criteria with no '=' are used whole.
                String name = searchCriteria.substring(searchCriteria.lastIndexOf("=")+1);
                final String cursor_args[] = { name };
                Cursor cursor = db_android.query("playlists", PLAYLIST_PROJECTION, where, cursor_args,
                                            null, null, null);
                if (cursor == null) {
                        // Should not happen.
                        databaseHelper.close();
                        result.setTotalMatches(0);
                } else {                        
                    final int   idColumnIndex   = cursor.getColumnIndexOrThrow("_id");
                    final int   nameColumnIndex = cursor.getColumnIndexOrThrow("name");
                    final int   count               = cursor.getCount();
                    final long  startIndex        = request.startIndex;
                    final long  endIndex            = ((startIndex + request.limit) <= count && (startIndex + request.limit) >= 0)
                                                ? (startIndex + request.limit)
                                                : count;
                    if (startIndex >= 0 && startIndex < count) {
                        for (int i = (int) startIndex; i < endIndex; ++i) {
                            cursor.moveToPosition(i);
                            final int    _id                 = cursor.getInt(idColumnIndex);
                            // The page loop is the same as in browse, except that the id here
                            // carries the object-id prefix.
                            final String objectID          = request.objectId + "_" + String.valueOf(_id);
                            final String objectTitle       = cursor.getString(nameColumnIndex);
                            final Metadata cursorMetaData  = new Metadata();                        
                            cursorMetaData.putValue("title", objectTitle);
                            cursorMetaData.putValue("upnpclass", "object.container");
                            result.addResult(new ItemObject(objectID, request.objectId, cursorMetaData));
                        }
                        result.setTotalMatches(count);
                    }
                    cursor.close();
                }
            }
        } finally {
            databaseHelper.close();
        }
    }
    
    /**
     * Builds a music playlist cover from up to four distinct album arts found in play order.
     * Returns "" when the playlist has rows but no usable art, and null when it has none. The
     * caller treats both as empty.
     */
    private String loadAlbumArt(String path, BrowseRequest request, SQLiteDatabase db_android, Context context) {
        // Get the local album art content
        String localAlbumART = null;
        final String cursor_args[] = { path };
        // distinct plus GROUP BY item_id gives one row per item, so an item listed twice is
        // fetched once.
        Cursor playlistItemsCursor = db_android.query(true, "media_playlists_map", MAP_PROJECTION,
                                          "playlist_id = ?", cursor_args,
                                          "item_id", null,
                                          "play_order ASC", null);
        if (playlistItemsCursor != null) {
            if (playlistItemsCursor.getCount() == 0) {
                playlistItemsCursor.close();
                playlistItemsCursor = null;
            }
            else {
               final int   COLUMN_INDEX_ITEM_ID   = playlistItemsCursor.getColumnIndexOrThrow("item_id");
               // Set playlist thumbnail
               final int threshold = 4; // how many distinct album arts to collect at most
               // position always equals the list size, since both change together.
               ArrayList<String> noRepetitiveAlbumArts = new ArrayList<String>();
               playlistItemsCursor.moveToFirst();
               int position = 0;
               while (!playlistItemsCursor.isAfterLast()) {
                   final int itemID = playlistItemsCursor.getInt(COLUMN_INDEX_ITEM_ID);
                   final DidlObject didlObject = fetchItem(String.valueOf(itemID), request);
                   if (didlObject != null) {
                         final String albumArtUri = didlObject.metadata.getAlbumArtUri();
                         if (!TextUtils.isEmpty(albumArtUri)) {
                             // The first row needs no duplicate check because the list is still
                             // empty.
                             if (playlistItemsCursor.isFirst()) {
                                 ++position;
                                 noRepetitiveAlbumArts.add(albumArtUri);
                             }
                             else if (!noRepetitiveAlbumArts.contains(albumArtUri)) {
                                 ++position;
                                 noRepetitiveAlbumArts.add(albumArtUri);
                             }
                         }
                   }
                   // Stops after the fourth distinct URI. For arts A, A, B, empty, C, D and E, it
                   // collects A, B, C and D and never fetches E.
                   if (position == threshold) {
                       Log.v(TAG, "Get the max boundary");
                       break;
                   }
                   playlistItemsCursor.moveToNext();
               }
               playlistItemsCursor.close(); playlistItemsCursor = null;
               // position is 0 when no item resolved or none had a non-empty URI.
               if (position == 0) {
                    Log.w(TAG, "there are no any albumArt in the playlists");
                    localAlbumART = "";
               } else {
                    localAlbumART = BitmapUtil.createPlaylistCoverPath(noRepetitiveAlbumArts, context);
               }
            }
        }
        return localAlbumART;                
    }
 
    // Remove items from the playlist if they are no longer present in the item table.
    private void deleteStaleItems(SQLiteDatabase db, BrowseRequest request) {
        // Reads the playlist's distinct item_ids, asks the item provider which of them it returns,
        // and deletes the rest.
        List<Integer> ids_playlist = null;
            final String cursor_args[] = { request.path };
            Cursor playlistItemsCursor = db.query("media_playlists_map", MAP_PROJECTION,
                                           "playlist_id = ?", cursor_args,
                                           "item_id", null, null);
            if (playlistItemsCursor != null) {
                if (playlistItemsCursor.getCount() == 0) {
                    playlistItemsCursor.close();
                    playlistItemsCursor = null;
                }
                else {
                   final int   COLUMN_INDEX_ITEM_ID   = playlistItemsCursor.getColumnIndexOrThrow("item_id");
                   ids_playlist = new LinkedList<Integer>();
                   playlistItemsCursor.moveToFirst();
                   while (!playlistItemsCursor.isAfterLast()) {
                       final int itemID = playlistItemsCursor.getInt(COLUMN_INDEX_ITEM_ID);
                       ids_playlist.add(itemID);
                       playlistItemsCursor.moveToNext();
                   }
                   playlistItemsCursor.close(); 
                   playlistItemsCursor = null;
                   // Rows are deleted only when the provider returns fewer ids than were asked
                   // for. For [3, 5, 9] with [3, 9] returned, item_id 5 is deleted. A null reply
                   // deletes nothing.
                   List<Integer> ids_item = itemProvider.queryIds(ids_playlist);
                   if (ids_item != null && ids_item.size() < ids_playlist.size()) {
                      ids_playlist.removeAll(ids_item);
                      if (ids_playlist.size() > 0)
                         deleteItems(db, ids_playlist);
                   }
                }
            }
    }
    
    /**
     * The ids are joined into "item_id IN (3,5)". They are Integers, so only numbers enter the
     * SQL.
     */
    private static void deleteItems(SQLiteDatabase db, List<Integer> ids) {
        StringBuilder selection = new StringBuilder();
        selection.append("item_id IN (");            
        
        for (Iterator<Integer> it = ids.iterator(); it.hasNext();) {
            Integer id = it.next();            
            selection.append(id);
            if(it.hasNext()) {
                selection.append(",");
            }
                 
        }
        selection.append(")");  
        // The clause is limited by item_id alone, so matching rows are deleted from every
        // playlist, not just the one being browsed.
        int deleteCount = db.delete("media_playlists_map", selection.toString(), null);
        Log.d(TAG, "Delete item in playlist query: " + deleteCount);
    }    
}
