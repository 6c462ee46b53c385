/*
 * Lists the tracks selected by the _id column taken from the request path. A request with an empty
 * path adds nothing to the result.
 */
package com.torletro.spark.loader;

import android.util.Log;

import com.torletro.spark.didl.BrowseRequest;
import com.torletro.spark.didl.BrowseResult;

public final class OneAudioHandler extends DeletableHandler
{
    final AudioHandler musicHandler;
    protected String type = "one";

    public OneAudioHandler(AudioHandler musicHandler, String name)
    {
        super(musicHandler, name);
        this.musicHandler = musicHandler;
    }

    @Override
    public final void browse(BrowseRequest request, BrowseResult result)
    {
        // The path value selects by the _id column, and the rows are sorted by album and then by
        // track, as the other music lists are.
        if (request.path != null && request.path.length() != 0)
        {
            musicHandler.browseSelection("_id",
                    "upper_album,album,track,title", request, result);
        }
        else
        {
            // With no path, only an error is logged. The result is left untouched, with no matches
            // set.
            Log.e(AudioHandler.TAG, "OneMusicSubHandler should not called without arg.id");
        }
    }
}
