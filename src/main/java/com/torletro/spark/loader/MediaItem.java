package com.torletro.spark.loader;

import android.content.ContentResolver;
import android.net.Uri;

import com.torletro.ads.AlbumArtHelper;
import com.torletro.ads.LogHelper;
import com.torletro.spark.cache.ThumbnailManager;

import java.io.FileNotFoundException;

/**
 * One entry passed between the loader classes, holding a title, type, MediaStore key, file path
 * and a lazily filled albumArt. retainCount starts at 1 and grows with each retain call;
 * MediaHandler reports it as a container's child count. loadAlbumArt either takes an existing
 * thumbnail path or queues this item under a queue name. resolveAlbumArt fetches the art at once.
 * Both return immediately once albumArt is non-null, so an empty string also counts as resolved.
 */
public class MediaItem
{
    private static final String TAG = MediaItem.class.getSimpleName();

    public int id;
    public int retainCount = 0;
    public String title;
    public String albumArt = null;
    public String description = null;
    // media type: 1 audio, 2 video, 3 image
    public int type = 0;
    public long mediaKey = 0;
    public String dataPath = null;
    public long timestamp = 0;
    public int orientation = 0;

    public MediaItem(int id, String title, int type)
    {
        retainCount = 1;
        this.id = id;
        this.title = title;
        this.type = type;
    }

    public MediaItem(int id, String title, int type, long mediaKey, String dataPath, int orientation)
    {
        this(id, title, type);
        this.mediaKey = mediaKey;
        this.dataPath = dataPath;
        this.orientation = orientation;
    }

    public final void retain()
    {
        ++retainCount;
    }

    public final void loadAlbumArt(String queueName)
    {
        if (albumArt != null)
        {
            return;
        }

        // Audio items (type 1) are not handled here, so their albumArt stays null until
        // resolveAlbumArt runs.
        if ((type == 3) || (type == 2))
        {
            String thumbnailPath = null;
            try
            {
                thumbnailPath = ThumbnailManager.getThumbnailPath(mediaKey, dataPath, type);
            }
            catch (FileNotFoundException e)
            {
                LogHelper.logError(TAG, e);
            }

            if (thumbnailPath != null)
            {
                albumArt = thumbnailPath;
            }
            else
            {
                // With no thumbnail yet, the item itself is queued and albumArt remains null.
                ThumbnailManager.enqueueSpec(queueName, this);
            }
        }
    }

    public final void resolveAlbumArt(ContentResolver resolver)
    {
        if (albumArt != null)
        {
            return;
        }

        if (type == 1)
        {
            // get album art by query
            Uri albumArtUri = AlbumArtHelper.getAlbumArtUri(resolver, -1L, mediaKey);

            if (albumArtUri != null)
            {
                albumArt = albumArtUri.toString();
            }
            else
            {
                // Storing an empty string rather than null marks the lookup as done, so later
                // calls return early instead of querying again.
                albumArt = "";
            }
        }
        else if ((type == 2) || (type == 3))
        {
            albumArt = ThumbnailManager.getThumbnail(resolver, mediaKey, dataPath, type);
        }
    }
}
