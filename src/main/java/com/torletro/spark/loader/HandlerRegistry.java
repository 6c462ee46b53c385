/*
 * Root router that adds audio, image and video handlers as child routers when asked, all built
 * with the Context given at construction. Each enable method creates a handler with a fixed id
 * ("music", "image" or "video"). It also sets a flag so callers can later ask which kinds were
 * enabled. The flags only record that an enable method ran; nothing sets them back to false.
 */
package com.torletro.spark.loader;

import android.content.Context;

import com.torletro.ads.LogHelper;
import com.torletro.spark.didl.ObjectRouter;

/**
 * Router that registers the music, image and video handlers
*/
public class HandlerRegistry extends ObjectRouter
{
    /** Logger tag */
    private static final String TAG = HandlerRegistry.class.getSimpleName();
    
    private Context context = null;

    private boolean imageEnabled = false;
    private boolean videoEnabled = false;
    private boolean musicEnabled = false;

    public HandlerRegistry(Context c,String id, String title)
    {
        super(id, title);
        context = c;       
    }    

    public final void enableMusicHandler(String music, String artist, String album, String audio, String baseUrl)
    {
        LogHelper.logMessage("d", TAG, "[enableMusicHandler]");
        // The string arguments are passed on in the order received, together with the fixed id
        // "music".
        addRouter(new AudioHandler(context, "music", music, artist, album, audio, baseUrl));
        musicEnabled = true;
    }

    public final boolean isMusicEnabled()
    {
        return musicEnabled;
    }

    public final void enableImageHandler(
        String pathName,
        String name,
        String baseUrl)
    {
        LogHelper.logMessage("d", TAG, "[enableImageHandler]");
        addRouter(new ImageHandler(
            context,
            "image",
            pathName,
            name,
            baseUrl));
        imageEnabled = true;
    }

    public final boolean isImageEnabled()
    {
        return imageEnabled;
    }

    public final void enableVideoHandler(
        String pathName,
        String name,
        String baseUrl)
    {
        LogHelper.logMessage("d", TAG, "[enableVideoHandler]");
        addRouter(new VideoHandler(
            context,
            "video",
            pathName,
            name,
            baseUrl));
        videoEnabled = true;
    }

    public final boolean isVideoEnabled()
    {
        return videoEnabled;
    }
}
