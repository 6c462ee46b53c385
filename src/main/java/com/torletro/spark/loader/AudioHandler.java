/*
 * Serves the music MediaStore collection to a browse tree. Child handlers for local media, home
 * icons and playlists are attached at construction. Track pages come from queryItems: it restricts
 * rows to is_music=1, slices the cursor to the requested window and adds album art. That art comes
 * from an AlbumArtLoader map keyed by album id. The overrides at the end name the Albums table
 * columns used as the thumbnail source.
 */
package com.torletro.spark.loader;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.torletro.ads.AlbumArtHelper;
import com.torletro.ads.LogHelper;
import com.torletro.ads.MediaUriUtil;
import com.torletro.spark.didl.BrowseRequest;
import com.torletro.spark.didl.BrowseResult;
import com.torletro.spark.didl.ItemObject;
import com.torletro.spark.didl.Metadata;
import com.torletro.spark.didl.Resource;

import java.util.HashMap;

public class AudioHandler extends MediaHandler
{
    final static String TAG = AudioHandler.class.getSimpleName();
    String allName, albumName, artistName;

    private static final Uri audioUri = AudioHandler.AUDIO_URI;

    private static final Uri albumsUri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;

    @Override
    public final String getBaseUrl()
    {
        return "1$";
    }

    /**
     * Columns for the album and artist group listings. The upper_ aliases let the sort orders
     * ignore case. AudioRowBuilder requires both artist and album_id here.
     */
    static final String[] projection = new String[]{"_id",
        "artist_id",
        "artist",
        "upper(artist) as `upper_artist`",
        "album_id",
        "album",
        "upper(album) as `upper_album`",
        "_data"
    };

    /**
     * Per-track columns read by queryItems. album_id is needed to look up the row's art in the
     * album-art map.
     */
    public final static String[] detailProjection = {"_id",
        "title",
        "album",
        "album_id",
        "upper(album) as `upper_album`",
        "_data",
        "_size",
        "duration",
        "mime_type",
        "artist",
        "_display_name",
        "track",
    };

    @Override
    protected final Uri getContentUri()
    {
        return audioUri;
    }

    @Override
    protected final Uri getThumbnailUri()
    {
        return albumsUri;
    }

    // The trailing byte only distinguishes this constructor from the public one.
    private AudioHandler(Context context, String uuid, String friendly, String allName,
            String albumName, String artistName, String playlistPin, byte unused)
    {
        // albumArtMap is still null while these children are built, so nothing may browse during
        // construction.
        super(context, uuid, friendly);

        Log.d(TAG, "Initialize CLDLMediaStoreMusicHandler");
        this.allName = allName;
        this.albumName = albumName;
        this.artistName = artistName;

        // Only the localmedia child holds the all, album, artist and one sub-handlers, which read
        // allName, albumName and artistName set just above.
        addChild("localmedia", new LocalMediaAudioHandler(this,
                "localmedia"));
        addChild("home", new RandomItemHandler(this, "Home Icons"));
        addChild("playlist", new PlaylistProvider(context,
                "playlist", playlistPin, this, 1));
    }

    public AudioHandler(Context context, String uuid, String friendly, String allName,
            String albumName, String artistName, String playlistPin)
    {
        this(context, uuid, friendly, allName, albumName, artistName, playlistPin, (byte) 0);
        // This is assigned after this(...) returns. The field initializer setting albumArtMap to
        // null runs inside the delegated constructor, so it cannot undo this assignment.
        albumArtMap = new AlbumArtLoader();
        albumArtMap.setResolver(resolver);
    }

    private AlbumArtLoader albumArtMap = null;

    @Override
    protected final void queryItems(String selection, String[] selectionArgs, String sortOrder,
            BrowseRequest request, BrowseResult result)
    {

        Cursor cursor = null;
        // The caller's selection is parenthesised before the music test is added, so an OR inside
        // it cannot escape the filter. For example, "a=1 OR b=2" becomes "(a=1 OR b=2) AND
        // is_music=1".
        selection = (selection != null && selection.length() > 0) ? "(" + selection + ")"
                + " AND " + "is_music=1" : "is_music=1";
        // If the provider throws IllegalStateException, the cursor stays null and the result
        // reports zero matches.
        try
        {
            cursor = resolver.query(audioUri,
                    detailProjection, selection, selectionArgs, sortOrder);
        }
        catch (IllegalStateException ise)
        {
            ise.printStackTrace();
        }

        if (cursor == null)
        {
            result.setTotalMatches(0);
        }
        else if (cursor.getCount() == 0)
        {
            result.setTotalMatches(0);
            cursor.close();
        }
        else
        {
            final int idcol = cursor.getColumnIndexOrThrow("_id");

            ColumnMapper mapper = new ColumnMapper(this, cursor);

            // Selecting only the requested portion of the result.
            final int totalCount = cursor.getCount();
            // The page is the half-open window [startIndex, startIndex+limit). With 25 rows, start
            // 10 and limit 20, the end 30 is clamped to 25, so rows 10 to 24 are returned. A
            // negative end, as from start 0 and limit -1, also becomes 25.
            long startPosition = request.startIndex;
            long endPosition = request.startIndex + request.limit;
            if (endPosition > totalCount || endPosition < 0)
            {
                endPosition = totalCount;
            }
            LogHelper.logMessage("d", TAG, "start:" + startPosition + ", end:" + endPosition);
            // A start equal to totalCount passes this check and yields an empty page that still
            // reports the full count. Only a start that is negative or beyond the end reports
            // zero.
            if (!(startPosition >= 0 && startPosition <= totalCount))
            {
                cursor.close();
                result.setTotalMatches(0);
                return;
            }

            final int albumIdcol = cursor.getColumnIndexOrThrow("album_id");
            // The art map is keyed by album id, so all tracks of one album share the same
            // thumbnail URI.
            HashMap<Long, String> thumbMap = albumArtMap.getThumbnails();
            for (int i = (int) startPosition; i < endPosition; ++i)
            {
                cursor.moveToPosition(i);

                Metadata md = mapper.toBrowseItem(cursor);
                final long id = cursor.getLong(idcol);
                final long albumId = cursor.getLong(albumIdcol);
                // When the map is null, thumbUri stays the empty string. A map lookup for an album
                // with no art returns null.
                String thumbUri = "";
                if (thumbMap != null)
                    thumbUri = thumbMap.get(albumId);
                md.putValue("albumArtURI", thumbUri);
                // The track gets an extra resource built from its art URI whenever createResource
                // returns one.
                Resource resource = createResource(thumbUri);
                if (resource != null)
                    md.addResource(resource);
                ItemObject item = new ItemObject(String.valueOf(id), null, md);
                result.addResult(item);
            }
            // totalMatches is the full row count, not the page size, so clients can request
            // further pages.
            result.setTotalMatches(totalCount);
            cursor.close();
        }
    }

    @Override
    protected final String resolveThumbnail(BrowseRequest request, BrowseResult result,
            long objectID, String uri)
    {
        // Only an empty uri triggers a lookup. The art URI from the second AlbumArtHelper call,
        // made with -1L, becomes the result, or an empty string when it returns null.
        if (!MediaUriUtil.isNotEmpty(uri))
        {
            Uri albumArt = AlbumArtHelper.getAlbumArtUri(resolver, 0L, objectID);
            albumArt = AlbumArtHelper.getAlbumArtUri(resolver,
                    -1L, objectID);
            uri = (albumArt != null) ? albumArt.toString() : "";
        }
        return uri;
    }

    @Override
    protected final String getUpnpClass()
    {
        return "object.item.audioItem.musicTrack";
    }

    /**
     * These four overrides name the Albums table as the thumbnail source. They give its _id as the
     * id column and album_art as the path column, and keep only rows whose album_art is non-empty.
     */
    @Override
    protected final String[] getProjection()
    {
        return new String[]{"_id", "album_art"};
    }

    @Override
    protected final String getSelection()
    {
        return "length(album_art)>0";
    }

    @Override
    protected final String getIdColumn()
    {
        return "_id";
    }

    @Override
    protected final String getDataColumn()
    {
        return "album_art";
    }

}
