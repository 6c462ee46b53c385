/*
 * Lists music at the album level. With no path it shows one entry per album. With a path it shows
 * the tracks of one album. Both branches pass the query to the shared AudioHandler, which holds
 * the resolver, the projections and the result paging.
 */
package com.torletro.spark.loader;

import android.provider.MediaStore;

import com.torletro.spark.cache.BucketThumbnailLoader;
import com.torletro.spark.didl.BrowseRequest;
import com.torletro.spark.didl.BrowseResult;

public final class AlbumSubHandler extends DeletableHandler
{
    final AudioHandler musicHandler;
    protected String type = "album";

    public AlbumSubHandler(AudioHandler musicHandler, String name)
    {
        super(musicHandler, name);
        this.musicHandler = musicHandler;
    }

    @Override
    public final void browse(BrowseRequest request, BrowseResult result)
    {

        // A non-empty path selects tracks by the album_id column. The tracks are sorted by album,
        // then by track number, then by title.
        if (request.path != null && request.path.length() != 0)
        {
            musicHandler.browseSelection("album_id",
                    "upper_album,album,track,title", request, result);
        }
        else
        {
            // Using custom dataloader for album thumbnails.
            BucketThumbnailLoader preLoader = new BucketThumbnailLoader();
            // Album art is read from the Albums table, keyed by its _id (the same value as
            // album_id on audio rows), from the album_art column.
            preLoader.setUri(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI)
                    .setMediaIdColumn("_id")
                    .setThumbnailColumn("album_art");

            // Rows are grouped by album_id and labelled with the album name. They are sorted by
            // upper_album first, so letter case does not change the order.
            AudioRowBuilder idToName = new AudioRowBuilder(musicHandler,
                    "album_id", "album");
            request.hasFilter = true;
            musicHandler.browseMedia(AudioHandler.projection, "is_music=1",
                    "upper_album,album,album_id",
                    request, result, "album_id", idToName, preLoader);
        }
    }
}
