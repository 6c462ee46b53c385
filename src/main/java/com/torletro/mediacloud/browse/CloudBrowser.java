/*
 * Serves a JavaScript page's browse requests against the cloud media store. browse() reads the
 * requested container id, picks the matching CloudManager query, and packs the asynchronous result
 * into a DLNA-style JSON string. It then passes that string to the named JavaScript function
 * through the host. Container ids make a round trip: the pack methods build child ids by joining
 * the parent id, the per-instance separator and a value such as an album title, and browse() later
 * splits them on the same separator to recover the query arguments. Failed queries produce no
 * callback, and results that arrive after release() are dropped because host is null by then.
 */
package com.torletro.mediacloud.browse;

import android.text.TextUtils;
import android.util.Log;

import com.torletro.ads.DlnaProtocolInfo;
import com.torletro.ads.MediaUriUtil;
import com.torletro.callback.AsyncCallback;
import com.torletro.jsbridge.JavaScriptBridge;
import com.torletro.huf4android.App;
import com.torletro.huf4android.HufHost;
import com.torletro.mediacloud.CloudManager;
import com.torletro.mediacloud.SortOrder;
import com.torletro.mediacloud.model.FileItem;
import com.torletro.mediacloud.model.ItemList;
import com.torletro.mediacloud.model.MediaTags;
import com.torletro.mediacloud.model.MediaType;
import com.torletro.mediacloud.model.MetadataList;
import com.torletro.mediacloud.model.PlaylistType;
import com.torletro.mediacloud.util.CloudPaths;
import com.torletro.mediacloud.util.TimeFormat;
import com.torletro.rpijcvir.powerdvd.PDA111031_02.R;

import java.util.Date;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * browse and getPlaylistsContent both answer by calling host.CallJSFunction with the JavaScript
 * function name passed as callback and a single JSON string argument.
 */
public class CloudBrowser implements JavaScriptBridge {
    private static final String logTag = CloudBrowser.class.getSimpleName();
    /**
     * Ids that start with this prefix, after the same removeDoubleSlashes normalization, are
     * treated as one playlist and listed through getPlaylistContent.
     */
    private static final String playlistPathPrefix = CloudPaths.removeDoubleSlashes("/PDVD//.playlist/");
    // Separator used to encode sub-ids (album, artist, date) into container ids
    private final String separator = "_" + new Date().getTime() + "_";
    /**
     * Supplies the random suffixes appended to album and item ids; browse never parses these
     * suffixes back.
     */
    private Random random = new Random(new Date().getTime());
    /**
     * Set to null by release(); every result callback checks it before calling into JavaScript.
     */
    HufHost host;
    /**
     * Taken in the constructor and nulled by release(), so browse and getPlaylistsContent must not
     * be called after release.
     */
    private CloudManager cloudService;
    public CloudBrowser(HufHost hufHost) {
        host = hufHost;
        cloudService = CloudManager.getInstance(hufHost.getApplicationContext());
    }
    @Override
    public void release() {
        host = null;
        // The null check makes a second release() call skip the manager.
        if (cloudService != null) {
            cloudService.release();
            cloudService = null;
        }
    }

    public void cancelRequest(String requestID, String error) {
        Log.v(logTag, "cancelRequest");
    }

    /**
     * Passes the playlist JSON through unchanged and answers with the bare array from
     * packPlaylistsFiles rather than the usual browse envelope.
     */
    public void getPlaylistsContent(String jsonPlaylists, final String callback) {
        Log.v(logTag, "getPlaylistsContent");
        cloudService.getPlaylistsContent(jsonPlaylists, new AsyncCallback() {
            @Override
            public final void onFailure(Object paramObject) {
            }
            @Override
            public final void onSuccess(Object paramObject) {
                ItemList items = (ItemList) paramObject;
                if (host != null) {
                    host.CallJSFunction(callback, new String[]{packPlaylistsFiles(items)});
                }
            }
        });
    }

    /**
     * Tests the id in this order: the all-songs id, any id containing the album id, any id
     * containing the artist id, the playlists prefix, the playlist path prefix, and then path
     * depth. The first match wins, so an id that fits several tests goes to the earliest.
     * startIndex must parse as an integer, or Integer.valueOf throws before any request is made.
     */
    public void browse(final String id, final String startIndex, final String pageSize, final String serverId, final String callback, final String requesterID, final String error) {
        Log.v(logTag, "browse: " + id);

        // A null or empty id returns without calling the callback.
        if (TextUtils.isEmpty(id)) {
            Log.e(logTag, "Try to browse cloud with empty id");
            return;
        }

        // Converts the item offset to a zero-based page of 30. For example, startIndex 0 gives 0,
        // 29 gives 1, and 59 gives (59 + 1) / 30 = 2. The folder callback at the end also reads
        // this value.
        final int page = (Integer.valueOf(startIndex) + 1) / 30;

        // compareTo(...) == 0 is an exact match. The album and artist tests below use indexOf, so
        // they also match the longer child ids built from those group ids.
        if ("id_cloud_music_media_all".compareTo(id) == 0) {
            cloudService.getSongs(page, new AsyncCallback() {
                // Failure handlers in this class are empty, so a failed query sends nothing back
                // to JavaScript.
                @Override
                public final void onFailure(Object obj) {
                }

                @Override
                public final void onSuccess(Object obj) {
                    ItemList items = (ItemList) obj;
                    // host is null once release() has run, so results arriving afterwards are
                    // dropped.
                    if (host != null) {
                        host.CallJSFunction(callback, new String[]{packSongs(id, serverId, items)});
                    }
                }
            });
        }

        else if (id.indexOf("id_cloud_music_media_album") >= 0) {
            // The bare album id lists album groups; any longer id containing it is a child id
            // built by packAlbums.
            if ("id_cloud_music_media_album".compareTo(id) == 0) {
                cloudService.groupByAlbum(page, new AsyncCallback() {
                    @Override
                    public final void onFailure(Object obj) {
                    }
                    @Override
                    public final void onSuccess(Object obj) {
                        MetadataList metadataList = (MetadataList) obj;
                        if (host != null) {
                            host.CallJSFunction(callback, new String[]{packAlbums(id, serverId, metadataList)});
                        }
                    }
                });
            }
            else {
                // A packAlbums child id splits as [parent id, album title, album artist, random
                // suffix]. For example, parent + sep + "A" + sep + "B" + sep + "42" gives album
                // "A" and artist "B", and the suffix is ignored. Missing tokens fall back to empty
                // strings.
                final String[] tokens = id.split(separator);
                String album = tokens.length > 1 ? tokens[1] : "";
                String albumArtist = tokens.length > 2 ? tokens[2] : "";
                cloudService.getSongsByAlbum(album, albumArtist, page, new AsyncCallback() {
                    @Override
                    public final void onFailure(Object obj) {
                    }

                    @Override
                    public final void onSuccess(Object obj) {
                        ItemList items = (ItemList) obj;
                        if (host != null) {
                            host.CallJSFunction(callback, new String[]{packSongs(id, serverId, items)});
                        }
                    }
                });
            }
        }

        else if (id.indexOf("id_cloud_music_media_artist") >= 0) {
            // The bare artist id lists artist groups; a longer id containing it is a child built
            // by packArtists.
            if ("id_cloud_music_media_artist".compareTo(id) == 0) {
                cloudService.groupByArtist(page, new AsyncCallback() {
                    @Override
                    public final void onFailure(Object obj) {
                    }

                    @Override
                    public final void onSuccess(Object obj) {
                        MetadataList metadataList = (MetadataList) obj;
                        if (host != null) {
                            host.CallJSFunction(callback, new String[]{packArtists(id, serverId, metadataList)});
                        }
                    }
                });
            }
            else {
                // A packArtists child id splits as [parent id, artist], so tokens[1] is the artist
                // value handed to getSongsByArtist.
                final String[] tokens = id.split(separator);
                String albumArtist = tokens.length > 1 ? tokens[1] : "";
                cloudService.getSongsByArtist(albumArtist, page, new AsyncCallback() {
                    @Override
                    public final void onFailure(Object obj) {
                    }

                    @Override
                    public final void onSuccess(Object obj) {
                        ItemList items = (ItemList) obj;
                        if (host != null) {
                            host.CallJSFunction(callback, new String[]{packSongs(id, serverId, items)});
                        }
                    }
                });
            }
        }

        else if (id.indexOf("id_cloud_playlists_") == 0) {
            // Any exception in this block, whether from the type lookup or the request call, is
            // caught and discarded, so the caller gets no callback.
            try {
                // strip the "id_cloud_playlists_" prefix to get the playlist type
                String t = id.substring(19);
                // t is whatever follows the 19-character prefix "id_cloud_playlists_"; for
                // example, "id_cloud_playlists_X" yields "X" for the lookup.
                PlaylistType playlistType = PlaylistType.fromValue(t);

                Log.v(logTag, "browse playlist with type: " + t);

                cloudService.getPlaylists(playlistType, new AsyncCallback() {
                    @Override
                    public final void onFailure(Object obj) {
                    }
                    @Override
                    public final void onSuccess(Object obj) {
                        ItemList items = (ItemList) obj;
                        if (host != null) {
                            host.CallJSFunction(callback, new String[]{packPlaylists(id, serverId, items)});
                        }
                    }
                });
            }
            catch (Exception exception) {
            }
        }

        else if (id.indexOf(playlistPathPrefix) == 0) {
            // The playlist is requested whole with no page argument, so startIndex only has to
            // parse here.
            cloudService.getPlaylistContent(id, new AsyncCallback() {
                @Override
                public final void onFailure(Object obj) {
                }

                @Override
                public final void onSuccess(Object obj) {
                    ItemList items = (ItemList) obj;
                    if (host != null) {
                        host.CallJSFunction(callback, new String[]{packFiles(id, serverId, items)});
                    }
                }
            });
        }

        // anything other than a top-level media folder lists files
        else if (!((CloudPaths.removeDoubleSlashes(CloudPaths.toDirectoryPath(id)).split("/").length == 3))) {
            // The enclosing test counts path segments after normalization. A path of the form
            // "/A/B/" splits into ["", "A", "B"], length 3, and goes to the folder listing at the
            // end; any other count lands in this branch. Inside it, date ids are checked before
            // plain file paths.
            if (id.indexOf("_date") >= 0) {
                // An id ending in "_date" lists date groups; dropping the 5 characters of "_date"
                // leaves the date prefix, so "abc_date" gives "abc".
                if (id.endsWith("_date")) {
                    final String date = id.substring(0, id.length() - 5);
                    // Date groups page in 15s rather than 30: startIndex 14 gives (14 + 1) / 15 =
                    // 1.
                    int datePage = (Integer.valueOf(startIndex) + 1) / 15;
                    cloudService.getDates(date, datePage, new AsyncCallback() {
                        @Override
                        public final void onFailure(Object obj) {
                        }

                        @Override
                        public final void onSuccess(Object obj) {
                            MetadataList metadataList = (MetadataList) obj;
                            if (host != null) {
                                host.CallJSFunction(callback, new String[]{packDates(id, serverId, metadataList)});
                            }
                        }
                    });
                }
                else {
                    final String time;
                    // A packDates child id splits as [the "_date" id, group title]. tokens[0]
                    // minus its last 5 characters is the date, and tokens[1] is passed as the
                    // time. This relies on tokens[0] ending in "_date", as packDates ids do.
                    final String[] tokens = id.split(separator);
                    final String timestamp = tokens.length > 0 ? tokens[0] : "";
                    time = tokens.length > 1 ? tokens[1] : "";
                    String date = "";
                    // Skips the substring when the split leaves an empty first token, keeping date
                    // empty.
                    if (timestamp.length() > 0) {
                        date = timestamp.substring(0, timestamp.length() - 5);
                    }
                    // Files for one date are requested in ascending order and paged by 30 through
                    // page.
                    cloudService.getFilesForDate(date, time, SortOrder.ASC, page, new AsyncCallback() {
                        @Override
                        public final void onFailure(Object obj) {
                        }

                        @Override
                        public final void onSuccess(Object obj) {
                            ItemList items = (ItemList) obj;
                            if (host != null) {
                                host.CallJSFunction(callback, new String[]{packFiles(id, serverId, items)});
                            }
                        }
                    });
                }
            }
            else {
                // Other paths outside the top level list their files, paged by 30.
                cloudService.getFiles(id, page, new AsyncCallback() {
                    @Override
                    public final void onFailure(Object obj) {

                    }

                    @Override
                    public final void onSuccess(Object obj) {
                        ItemList items = (ItemList) obj;
                        if (host != null) {
                            host.CallJSFunction(callback, new String[]{packFiles(id, serverId, items)});
                        }
                    }
                });
            }
        }

        else {
            // Top-level folder listings page in 15s, like date groups.
            int n = (Integer.valueOf(startIndex) + 1) / 15;
            cloudService.getFolders(id, n, new AsyncCallback() {
                @Override
                public final void onFailure(Object obj) {
                }
                @Override
                public final void onSuccess(Object obj) {
                    ItemList items = (ItemList) obj;
                    if (host != null) {
                        // On the first page of the Photo or Video root, the first folder may be
                        // that media type's upload path; if so, its tag title is replaced with the
                        // localized mobile_upload string before packing. page is the 30-based
                        // value, so this check runs for startIndex 0 through 28.
                        if (page == 0 && items.getTotalSize() > 0 && (CloudPaths.getMediaTypePath(MediaType.Photo).equalsIgnoreCase(id) || CloudPaths.getMediaTypePath(MediaType.Video).equalsIgnoreCase(id))) {
                            // Only the first item is inspected, and the guard above tests the
                            // total match count rather than the length of the returned list.
                            FileItem fileItem = (FileItem) items.getItems().get(0);
                            if (CloudPaths.getUploadPath(MediaType.Photo).equalsIgnoreCase(fileItem.getPath()) || CloudPaths.getUploadPath(MediaType.Video).equalsIgnoreCase(fileItem.getPath())) {
                                String uploadFolder = App.getResString(R.string.mobile_upload);
                                fileItem.getTags().setTitle(uploadFolder);
                            }
                        }
                        host.CallJSFunction(callback, new String[]{packFolders(id, serverId, items)});
                    }
                }
            });
        }
    }
    
    /**
     * Packs each date group as a container whose id is the request id, the separator and the group
     * title, which browse later splits back into date and time. childCount is the group's match
     * count. A thumbnail URL, when present, is written as both mediaAbsFilePath and albumArtURI.
     */
    final String packDates(String id, String serverId, MetadataList metadataList) {
        JSONObject root = new JSONObject();
        try {
            root.put("errCode", "BROWSE_OK");
            List list = metadataList.getItems();
            JSONArray jSONArray = new JSONArray();
            for (MediaTags tags : (List<MediaTags>) list) {
                JSONObject jSONObject1 = new JSONObject();
                jSONObject1.put("type", "container");
                JSONObject attributes = new JSONObject();
                attributes.put("childCount", tags.getNumberOfMatches());
                attributes.put("id", id + separator + tags.getTitle());
                attributes.put("parentId", id);
                jSONObject1.put("attributes", attributes);
                JSONObject metadata = new JSONObject();
                metadata.put("title", tags.getTitle());
                String albumArtURI = tags.getThumbUrl();
                if (!TextUtils.isEmpty(albumArtURI)) {
                    metadata.put("mediaAbsFilePath", albumArtURI);
                    metadata.put("albumArtURI", albumArtURI);
                }
                metadata.put("upnpclass", "object.container");
                JSONArray resArr = new JSONArray();

                JSONObject resItem = new JSONObject();
                // Each date container carries a single res entry holding only the orientation
                // formatted by MediaUriUtil.
                resItem.put("orientation", MediaUriUtil.formatOrientation(tags.getOrientation()));
                resArr.put(resItem);
                metadata.put("res", resArr);
                jSONObject1.put("metadata", metadata);
                jSONArray.put(jSONObject1);
            }
            root.put("result", jSONArray);
            // numberReturned counts this page and totalMatches the whole result; for example, 15
            // and 40 on the first of three pages.
            root.put("numberReturned", list.size());
            root.put("totalMatches", metadataList.getTotalSize());
            root.put("updateId", 0);
            // The server id is echoed back unchanged in the ticket field.
            root.put("ticket", serverId);
            root.put("remainingCallbackCount", 0);
            root.put("timestamp", (new Date()).getTime());
            root.put("callerId", 0);
            root.put("bThumbnailUpdate", false);
        }
        catch (Exception exception) {
            // Errors are logged and the partly built object is still returned, so the JSON can
            // hold errCode without result or counts.
            Log.e(logTag, "packDatesToJSON failed", exception);
        }
        return root.toString();
    }
    
    /**
     * Wraps each song via packItem in the shared envelope; the ticket argument carries the server
     * id.
     */
    private String packSongs(String id, String ticket, ItemList itemList) {
        JSONObject root = new JSONObject();
        try {
            root.put("errCode", "BROWSE_OK");
            List list = itemList.getItems();
            JSONArray jSONArray = new JSONArray();
            for (FileItem item : (List<FileItem>) list)
                jSONArray.put(packItem(id, item));
            root.put("result", jSONArray);
            root.put("numberReturned", list.size());
            root.put("totalMatches", itemList.getTotalSize());
            root.put("updateId", 0);
            root.put("ticket", ticket);
            root.put("remainingCallbackCount", 0);
            root.put("timestamp", (new Date()).getTime());
            root.put("callerId", 0);
            root.put("bThumbnailUpdate", false);
        } catch (Exception exception) {
            Log.e(logTag, "packSongsToJSON failed", exception);
        }
        return root.toString();
    }

    /**
     * Packs each album group as a container titled with the album title and album artist, with art
     * only when a thumbnail URL exists.
     */
    final String packAlbums(String id, String serverId, MetadataList metadataList) {
        JSONObject root = new JSONObject();
        try {
            root.put("errCode", "BROWSE_OK");
            List list = metadataList.getItems();
            JSONArray jSONArray = new JSONArray();
            for (MediaTags tags : (List<MediaTags>) list) {
                JSONObject jSONObject1 = new JSONObject();
                jSONObject1.put("type", "container");
                JSONObject attributes = new JSONObject();
                attributes.put("childCount", tags.getNumberOfMatches());
                // The random suffix makes the id differ on every call, even for the same album.
                // browse reads only the title and artist tokens, so the suffix never affects the
                // query.
                attributes.put("id", id + separator + tags.getAlbumTitle() + separator + tags.getAlbumArtist() + separator + random.nextInt());
                attributes.put("parentId", id);
                jSONObject1.put("attributes", attributes);
                JSONObject metadata = new JSONObject();
                metadata.put("title", tags.getAlbumTitle());
                metadata.put("artist", tags.getAlbumArtist());
                String albumArtURI = tags.getThumbUrl();
                if (!TextUtils.isEmpty(albumArtURI)) {
                    metadata.put("origAlbumArtURI", albumArtURI);
                    metadata.put("albumArtURI", albumArtURI);
                }
                metadata.put("upnpclass", "object.container");
                jSONObject1.put("metadata", metadata);
                jSONArray.put(jSONObject1);
            }
            root.put("result", jSONArray);
            root.put("numberReturned", list.size());
            root.put("totalMatches", metadataList.getTotalSize());
            root.put("updateId", 0);
            root.put("ticket", serverId);
            root.put("remainingCallbackCount", 0);
            root.put("timestamp", (new Date()).getTime());
            root.put("callerId", 0);
            root.put("bThumbnailUpdate", false);
        } catch (Exception exception) {
            Log.e(logTag, "packAlbumToJSON failed", exception);
        }
        return root.toString();
    }
    
    /**
     * Uses the track artist tag for the child id, the title and the artist field; browse later
     * passes that value to getSongsByArtist.
     */
    private String packArtists(String id, String serverId, MetadataList metadataList) {
        JSONObject root = new JSONObject();
        try {
            root.put("errCode", "BROWSE_OK");
            List list = metadataList.getItems();
            JSONArray jSONArray = new JSONArray();
            for (MediaTags tags : (List<MediaTags>) list) {
                JSONObject jSONObject1 = new JSONObject();
                jSONObject1.put("type", "container");
                JSONObject attributes = new JSONObject();
                attributes.put("childCount", tags.getNumberOfMatches());
                attributes.put("id", id + separator + tags.getArtist());
                attributes.put("parentId", id);
                jSONObject1.put("attributes", attributes);
                JSONObject metadata = new JSONObject();
                metadata.put("title", tags.getArtist());
                metadata.put("artist", tags.getArtist());
                String albumArtURI = tags.getThumbUrl();
                if (!TextUtils.isEmpty(albumArtURI)) {
                    metadata.put("origAlbumArtURI", albumArtURI);
                    metadata.put("albumArtURI", albumArtURI);
                }
                metadata.put("upnpclass", "object.container");
                jSONObject1.put("metadata", metadata);
                jSONArray.put(jSONObject1);
            }
            root.put("result", jSONArray);
            root.put("numberReturned", list.size());
            root.put("totalMatches", metadataList.getTotalSize());
            root.put("updateId", 0);
            root.put("ticket", serverId);
            root.put("remainingCallbackCount", 0);
            root.put("timestamp", (new Date()).getTime());
            root.put("callerId", 0);
            root.put("bThumbnailUpdate", false);
        } catch (Exception exception) {
            Log.e(logTag, "packArtistToJSON failed", exception);
        }
        return root.toString();
    }
    
    /**
     * Each folder's id is its own path, so a later browse of that id goes through the path-based
     * branches, not the separator-based ones.
     */
    static String packFolders(String id, String serverId, ItemList itemList) {
        JSONObject root = new JSONObject();
        try {
            root.put("errCode", "BROWSE_OK");
            List list = itemList.getItems();
            JSONArray jSONArray = new JSONArray();
            for (FileItem fileItem : (List<FileItem>) list) {
                JSONObject jSONObject1 = new JSONObject();
                jSONObject1.put("type", "container");
                JSONObject attributes = new JSONObject();
                attributes.put("id", fileItem.getPath());
                attributes.put("parentId", id);
                jSONObject1.put("attributes", attributes);
                JSONObject metadata = new JSONObject();
                metadata.put("title", fileItem.getDisplayTitle());
                String albumArtURI = fileItem.getTags().getThumbUrl();
                if (!TextUtils.isEmpty(albumArtURI)) {
                    metadata.put("origAlbumArtURI", albumArtURI);
                    metadata.put("albumArtURI", albumArtURI);
                }
                metadata.put("upnpclass", "object.container");
                metadata.put("path", fileItem.getPath());
                metadata.put("filePath", fileItem.getPath());
                metadata.put("revision", fileItem.getRevision());
                JSONArray resArr = new JSONArray();

                JSONObject resItem = new JSONObject();
                // Each folder carries one res entry holding only its orientation, formatted by
                // MediaUriUtil.
                resItem.put("orientation",  MediaUriUtil.formatOrientation(fileItem.getTags().getOrientation()));
                resArr.put(resItem);
                metadata.put("res", resArr);
                jSONObject1.put("metadata", metadata);
                jSONArray.put(jSONObject1);
            }
            root.put("result", jSONArray);
            root.put("numberReturned", list.size());
            root.put("totalMatches", itemList.getTotalSize());
            root.put("updateId", 0);
            root.put("ticket", serverId);
            root.put("remainingCallbackCount", 0);
            root.put("timestamp", (new Date()).getTime());
            root.put("callerId", 0);
            root.put("bThumbnailUpdate", false);
        } catch (Exception exception) {
            Log.e(logTag, "packFolersToJSON failed", exception);
        }
        return root.toString();
    }
    
    /**
     * Same envelope and per-item packing as packSongs, except that failures are logged as
     * warnings.
     */
    final String packFiles(String id, String serverId, ItemList itemList) {
        JSONObject root = new JSONObject();
        try {
            root.put("errCode", "BROWSE_OK");
            List list = itemList.getItems();
            JSONArray jSONArray = new JSONArray();
            for (FileItem fileItem : (List<FileItem>) list)
                jSONArray.put(packItem(id, fileItem));
            root.put("result", jSONArray);
            root.put("numberReturned", list.size());
            root.put("totalMatches", itemList.getTotalSize());
            root.put("updateId", 0);
            root.put("ticket", serverId);
            root.put("remainingCallbackCount", 0);
            root.put("timestamp", (new Date()).getTime());
            root.put("callerId", 0);
            root.put("bThumbnailUpdate", false);
        } catch (Exception exception) {
            Log.w(logTag, "packFilesToJSON failed", exception);
        }
        return root.toString();
    }
    
    /**
     * Builds one playable item. Its id is the parent id plus "_" and a random number, which browse
     * never splits back; the file's real location travels in path, filePath and the res url. A
     * JSONException propagates to the caller's catch, which ends the whole page at that item.
     */
    private JSONObject packItem(String id, FileItem item) throws JSONException {
        MediaTags mediaTags = item.getTags();
        JSONObject jSONObject1 = new JSONObject();
        jSONObject1.put("type", "item");
        JSONObject attributes = new JSONObject();
        attributes.put("id", id + "_" + random.nextInt());
        attributes.put("parentId", id);
        jSONObject1.put("attributes", attributes);
        JSONObject metadata = new JSONObject();
        // Video titles go through MediaUriUtil.formatVideoTitle; other types keep the display
        // title.
        metadata.put("title", (item.getMediaType() == MediaType.Video) ? MediaUriUtil.formatVideoTitle(item.getDisplayTitle()) : item.getDisplayTitle());
        MediaType mediaType = item.getMediaType();
        jSONObject1.put("mediaType", mediaType.getValue());
        if (MediaType.Video == mediaType) {
            // For video and photo, the album field is the parent folder name derived from the
            // request id.
            metadata.put("album", CloudPaths.getParentFolderName(id));
            metadata.put("upnpclass", "object.item.videoItem");
        }
        else if (MediaType.Photo == mediaType) {
            metadata.put("album", CloudPaths.getParentFolderName(id));
            metadata.put("upnpclass", "object.item.imageItem.photo");
        }
        else {
            // Every type other than Video and Photo gets music metadata here. An empty artist tag
            // falls back to the album artist, and albumId is always -1.
            String artist = mediaTags.getArtist();
            if (TextUtils.isEmpty(artist))
                artist = mediaTags.getAlbumArtist();
            metadata.put("artist", artist);
            metadata.put("album", mediaTags.getAlbumTitle());
            metadata.put("genre", mediaTags.getGenre());
            metadata.put("albumId", -1);
            metadata.put("songTrackID", mediaTags.getTrackNumber());
            metadata.put("upnpclass", "object.item.audioItem.musicTrack");
        }
        String albumArtURI = item.getTags().getThumbUrl();
        if (!TextUtils.isEmpty(albumArtURI)) {
            metadata.put("origAlbumArtURI", albumArtURI);
            metadata.put("albumArtURI", albumArtURI);
        }
        else if (MediaType.Photo == mediaType) {
            // A photo without a thumbnail uses its own URL as art. No thumbnail res entry is added
            // for it, because the later check still tests albumArtURI, which stays empty.
            Log.i(logTag, "Photo doesn't have thumbnail, use itself as thumbnail instead.");
             metadata.put("origAlbumArtURI", item.getUrl());
             metadata.put("albumArtURI", item.getUrl());
        }
        metadata.put("path", item.getPath());
        metadata.put("filePath", item.getUrl());
        metadata.put("revision", item.getRevision());

        JSONArray resArr = new JSONArray();

        JSONObject mediaResourceItem = new JSONObject();

        // The first res entry describes the media file itself.
        mediaResourceItem.put("url",item.getUrl());
        mediaResourceItem.put("path",item.getPath());
        mediaResourceItem.put("size",item.getSize());
        mediaResourceItem.put("orientation", MediaUriUtil.formatOrientation(mediaTags.getOrientation()));

        // Duration is written only for Video and Music and only when positive, so other types
        // given music metadata above get none. Photos get dateTaken only when it is positive.
        if (MediaType.Video == mediaType || MediaType.Music == mediaType) {
            long duration = mediaTags.getDuration();
            if (duration > 0)
                mediaResourceItem.put("duration", TimeFormat.formatDuration(duration));

        }
        else if (MediaType.Photo == mediaType) {
            long takenDate = item.getTags().getTakenDate();
            if (takenDate > 0)
                mediaResourceItem.put("dateTaken", TimeFormat.formatTimestamp(takenDate));

        }

        final String mimeType = item.getMimeType();

        // mimetype and the DLNA protocolInfo built from it are left out when the item has no MIME
        // type.
        if (!TextUtils.isEmpty(mimeType)) {
             mediaResourceItem.put("mimetype", mimeType);
             mediaResourceItem.put("protocolInfo", DlnaProtocolInfo.buildHttpGetProtocolInfo(mimeType));
        }

        resArr.put(mediaResourceItem);

        // A second res entry points at the thumbnail, with a fixed JPEG thumbnail protocolInfo.
        if (!TextUtils.isEmpty(albumArtURI)) {
            JSONObject jSONObject = new JSONObject();

            jSONObject.put("url", albumArtURI);
            jSONObject.put("path", item.getTags().getThumbPath());
            jSONObject.put("protocolInfo", "http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_TN");
            resArr.put(jSONObject);
        }
        metadata.put("res", resArr);
        jSONObject1.put("metadata", metadata);
        return jSONObject1;
    }
    
    /**
     * Each playlist is emitted with type "item" but upnpclass object.container. Its id is the
     * playlist path, so browsing it again goes through the path-based branches.
     */
    static String packPlaylists(String id, String serverId, ItemList itemList) {
        JSONObject root = new JSONObject();
        try {
            root.put("errCode", "BROWSE_OK");
            List list = itemList.getItems();
            JSONArray jSONArray = new JSONArray();
            for (FileItem fileItem : (List<FileItem>) list) {
                JSONObject jSONObject1 = new JSONObject();
                jSONObject1.put("type", "item");
                JSONObject attributes = new JSONObject();
                attributes.put("id", fileItem.getPath());
                attributes.put("parentId", id);
                jSONObject1.put("attributes", attributes);
                JSONObject metadata = new JSONObject();
                metadata.put("title", fileItem.getDisplayTitle());
                String thumbPath;
                // Music playlists use the thumbnail path as art; all other playlist types use the
                // thumbnail URL.
                if (fileItem.getTags().getPlaylistType() == PlaylistType.Music)
                  thumbPath = fileItem.getTags().getThumbPath();
                else
                  thumbPath = fileItem.getTags().getThumbUrl();
                if (!TextUtils.isEmpty(thumbPath)) {
                    metadata.put("origAlbumArtURI", thumbPath);
                    metadata.put("albumArtURI", thumbPath);
                }
                metadata.put("upnpclass", "object.container");
                metadata.put("path", fileItem.getPath());
                metadata.put("filePath", fileItem.getUrl());
                metadata.put("revision", fileItem.getRevision());
                jSONObject1.put("metadata", metadata);
                jSONArray.put(jSONObject1);
            }
            root.put("result", jSONArray);
            root.put("numberReturned", list.size());
            root.put("totalMatches", itemList.getTotalSize());
            root.put("updateId", 0);
            root.put("ticket", serverId);
            root.put("remainingCallbackCount", 0);
            root.put("timestamp", (new Date()).getTime());
            root.put("callerId", 0);
            root.put("bThumbnailUpdate", false);
        } catch (Exception exception) {
            Log.e(logTag, "packPlaylistsToJSON failed", exception);
        }
        return root.toString();
    }

    /**
     * Returns a bare JSON array with no errCode or paging envelope. Its keys differ from packItem
     * (upnpClass, resource, and top-level fields instead of a metadata object), so the two formats
     * are not interchangeable.
     */
    static String packPlaylistsFiles(ItemList files) {
        JSONArray root = new JSONArray();
        try {
            List list = files.getItems();
            for (int i = 0; i < list.size(); ++i) {
                FileItem item = (FileItem) list.get(i);
                MediaTags mediaTags = item.getTags();
                JSONObject jSONObject1 = new JSONObject();
                jSONObject1.put("usn", "cloud_device");
                jSONObject1.put("title", item.getDisplayTitle());
                // index is the item's position in this list, counting from 0.
                jSONObject1.put("index", i);

                MediaType mediaType = item.getMediaType();
                jSONObject1.put("mediaType", mediaType.getValue());

                if (MediaType.Video == mediaType)
                    jSONObject1.put("upnpClass", "object.item.videoItem");
                else if (MediaType.Photo == mediaType)
                    jSONObject1.put("upnpClass", "object.item.imageItem.photo");
                else {
                    String artist = mediaTags.getArtist();
                    if (TextUtils.isEmpty(artist))
                        artist = mediaTags.getAlbumArtist();
                    jSONObject1.put("artist", artist);
                    jSONObject1.put("album", mediaTags.getAlbumTitle());
                    jSONObject1.put("albumId", -1);
                    jSONObject1.put("songTrackID", mediaTags.getTrackNumber());
                    jSONObject1.put("upnpClass", "object.item.audioItem.musicTrack");
                }

                jSONObject1.put("childCount", 0);
                String thumbPath = item.getTags().getThumbUrl();
                if (!TextUtils.isEmpty(thumbPath)) {
                    jSONObject1.put("origAlbumArtURI", thumbPath);
                    jSONObject1.put("albumArtURI", thumbPath);
                } else if (MediaType.Photo == mediaType) {
                    // Photos without a thumbnail fall back to their own URL; as in packItem, that
                    // fallback adds no thumbnail resource entry.
                    jSONObject1.put("origAlbumArtURI", item.getUrl());
                    jSONObject1.put("albumArtURI", item.getUrl());
                }

                jSONObject1.put("path", item.getPath());
                jSONObject1.put("revision", item.getRevision());

                JSONArray resArray = new JSONArray();

                JSONObject resItem = new JSONObject();
                resItem.put("url", item.getUrl());

                resItem.put("path", item.getPath());
                // Duration is written only for Video or Music when positive, and dateTaken only
                // for photos when positive.
                if (MediaType.Video == mediaType || MediaType.Music == mediaType) {
                    long duration = mediaTags.getDuration();
                    if (duration > 0)
                        resItem.put("duration", TimeFormat.formatDuration(duration));
                } else if (MediaType.Photo == mediaType) {
                    long takenDate = item.getTags().getTakenDate();
                    if (takenDate > 0L)
                        resItem.put("dateTaken", TimeFormat.formatTimestamp(takenDate));
                }

                final String mimeType = item.getMimeType();

                if (!TextUtils.isEmpty(mimeType)) {
                    resItem.put("mimetype", mimeType);
                    resItem.put("protocolInfo", DlnaProtocolInfo.buildHttpGetProtocolInfo(mimeType));
                }

                resItem.put("size", item.getSize());

                resArray.put(resItem);

                // The thumbnail resource is added only when a thumbnail URL exists, again with a
                // fixed JPEG thumbnail protocolInfo.
                if (!TextUtils.isEmpty(thumbPath)) {
                    JSONObject jSONObject = new JSONObject();
                    jSONObject.put("url", thumbPath);
                    jSONObject.put("path", item.getTags().getThumbPath());
                    jSONObject.put("protocolInfo", "http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_TN");
                    resArray.put(jSONObject);
                }

                jSONObject1.put("resource", resArray);
                root.put(jSONObject1);
            }
        } catch (Exception exception) {
            // On error, the array built so far is returned, so earlier items are kept and the rest
            // are dropped.
            Log.e(logTag, "packPlaylistsFilesToJSON failed", exception);
        }
        return root.toString();
    }
}
