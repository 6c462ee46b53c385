/*
 * Lists music at the artist level. With no path it shows one entry per artist. With a path it
 * shows that artist's tracks. Both branches run through the shared AudioHandler.
 */
package com.torletro.spark.loader;

import android.provider.MediaStore;

import com.torletro.spark.cache.BucketThumbnailLoader;
import com.torletro.spark.didl.BrowseRequest;
import com.torletro.spark.didl.BrowseResult;

public final class ArtistSubHandler extends DeletableHandler
{
    final AudioHandler musicHandler;
    protected String type = "artist";

    public ArtistSubHandler(AudioHandler musicHandler, String name)
    {
        super(musicHandler, name);
        this.musicHandler = musicHandler;
    }

    @Override
    public final void browse(BrowseRequest request, BrowseResult result)
    {

        // A non-empty path selects tracks by artist_id. They are ordered by album and then by
        // track, so each album's tracks stay together.
        if (request.path != null && request.path.length() != 0)
        {
            musicHandler.browseSelection("artist_id",
                     "upper_album,album,track,title", request, result);
        }
        else
        {
            // Artists have no art of their own, so the art is read from the Albums table through
            // album_art, keyed by album id.
            BucketThumbnailLoader preLoader = new BucketThumbnailLoader();
            preLoader.setUri(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI)
                    .setMediaIdColumn("_id")
                    .setThumbnailColumn("album_art");

            // Groups by artist_id and labels each group with the artist name. AudioRowBuilder also
            // keeps the album_id of the row, which links an artist entry to album art.
            AudioRowBuilder idToName = new AudioRowBuilder(musicHandler,
                    "artist_id", "artist");
            request.hasFilter = true;
            musicHandler.browseMedia(AudioHandler.projection, "is_music=1",
                    "upper_artist,artist,artist_id", request, result, "artist_id", idToName,
                    preLoader);
        }
    }
}
