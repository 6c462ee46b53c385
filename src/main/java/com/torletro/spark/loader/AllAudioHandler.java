/*
 * Lists every music track by passing the whole query to AudioHandler.queryItems with no selection
 * of its own.
 */
package com.torletro.spark.loader;

import com.torletro.spark.didl.BrowseRequest;
import com.torletro.spark.didl.BrowseResult;

public final class AllAudioHandler extends DeletableHandler
{
    final AudioHandler musicHandler;

    public AllAudioHandler(AudioHandler musicHandler, String friendlyName)
    {
        super(musicHandler, friendlyName);
        this.musicHandler = musicHandler;
    }

    @Override
    public final void browse(BrowseRequest request, BrowseResult result)
    {
        // A null selection still becomes is_music=1 inside queryItems. The sort keys are album,
        // album_id, track and then title.
        musicHandler.queryItems(null, null, "upper_album,album,album_id,track,title", request, result);
    }
}
