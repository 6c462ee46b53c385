/*
 * Forms the local-music node and routes each request to one of four sub-handlers by child id. They
 * list all tracks, albums, artists, or a single track selection. Display names come from the
 * AudioHandler fields set before this constructor runs.
 */
package com.torletro.spark.loader;

import com.torletro.spark.didl.BrowseException;
import com.torletro.spark.didl.BrowseRequest;
import com.torletro.spark.didl.BrowseResult;

public final class LocalMediaAudioHandler extends DeletableHandler
{
    final AudioHandler musicHandler;

    public LocalMediaAudioHandler(AudioHandler musicHandler, String friendlyName)
    {
        super(musicHandler, friendlyName);
        this.musicHandler = musicHandler;

        addChild("all", new AllAudioHandler(musicHandler,
                musicHandler.allName));

        addChild("album", new AlbumSubHandler(musicHandler, musicHandler.albumName));

        addChild("artist", new ArtistSubHandler(musicHandler, musicHandler.artistName));

        addChild("one", new OneAudioHandler(musicHandler, musicHandler.albumName));
    }

    @Override
    public final void browse(BrowseRequest request, BrowseResult result)
    {
        try
        {
            // Dispatch to the matching child is left to browseChild. A BrowseException is only
            // printed, so the result keeps whatever was added before the failure.
            super.browseChild(request, result);
        }
        catch (BrowseException e)
        {
            e.printStackTrace();
        }
    }
}
