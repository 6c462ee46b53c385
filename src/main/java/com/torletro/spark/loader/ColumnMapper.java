/*
 * Turns rows of a MediaStore cursor into Metadata objects, each carrying one Resource. The
 * constructor looks up the index of every column it may need once, with -1 meaning the cursor
 * lacks that column. toBrowseItem then reads the current row using those cached indexes. It adds
 * optional attributes only where an index was found. The owning MediaHandler supplies the content
 * URI, base URL and UPnP class used to build ids and links. Indexes are never re-resolved, so the
 * cursor given to toBrowseItem must have the same column layout as the one given to the
 * constructor.
 */
package com.torletro.spark.loader;

import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.Video.VideoColumns;

import com.torletro.ads.DlnaProtocolInfo;
import com.torletro.spark.didl.Metadata;
import com.torletro.spark.didl.Resource;

public final class ColumnMapper
{
    final MediaHandler owner;
    
    /**
     * Each index holds -1 when the cursor has no such column, because getColumnIndex returns -1
     * for a missing name.
     */
    int idColumn;
    int titleColumn;
    int albumColumn;
    int dataColumn;
    int sizeColumn;
    int mimeTypeColumn;
    int descriptionColumn;
    int orientationColumn;
    int resolutionColumn;
    int durationColumn;
    int albumIdColumn;
    int artistColumn;
    int dateTakenColumn;
    int trackColumn;
    // not mapped to any column
    int extraColumn;

    public ColumnMapper(MediaHandler handler, Cursor cursor)
    {
        owner = handler;
        
        idColumn = -1;
        titleColumn = -1;
        albumColumn = -1;

        dataColumn = -1;
        sizeColumn = -1;
        mimeTypeColumn = -1;
        
        descriptionColumn = -1;
        orientationColumn = -1;
        dateTakenColumn = -1;
        durationColumn = -1;
        resolutionColumn = -1;
        artistColumn = -1;
        albumIdColumn = -1;
        extraColumn = -1;
        trackColumn = -1;
        
        // toBrowseItem reads id, title, data, size, mime type, album and description with no
        // presence check, so the query's projection must include them.
        idColumn = cursor.getColumnIndex(BaseColumns._ID);
        titleColumn = cursor.getColumnIndex(AudioColumns.TITLE);
        dataColumn = cursor.getColumnIndex(AudioColumns.DATA);
        sizeColumn = cursor.getColumnIndex(AudioColumns.SIZE);
        mimeTypeColumn = cursor.getColumnIndex(AudioColumns.MIME_TYPE);

        // Try detecting the bucket column first
        // Most media elements are categorized into a bucket,
        // while audio elements may not.
        albumColumn = cursor.getColumnIndex(ImageColumns.BUCKET_DISPLAY_NAME);
        
        if (albumColumn < 0)
        {
            // Then try if the album column exists
            albumColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM);
        }

        // Not all media providers have all columns
        descriptionColumn = cursor.getColumnIndex(VideoColumns.DESCRIPTION);
        
        // A cursor without a description column uses the display name instead, so the description
        // field still gets a value.
        if (descriptionColumn < 0)
        {
            descriptionColumn = cursor.getColumnIndex(ImageColumns.DISPLAY_NAME);
        }

        orientationColumn = cursor.getColumnIndex(ImageColumns.ORIENTATION);
        resolutionColumn = cursor.getColumnIndex(VideoColumns.RESOLUTION);
        durationColumn = cursor.getColumnIndex(VideoColumns.DURATION);
        albumIdColumn = cursor.getColumnIndex(AudioColumns.ALBUM_ID);
        artistColumn = cursor.getColumnIndex(AudioColumns.ARTIST);
        // This is a literal column name, not a MediaStore constant, so it is found only when the
        // query returns a column with exactly this name.
        dateTakenColumn = cursor.getColumnIndex("fmDateTaken");
        trackColumn = cursor.getColumnIndex(AudioColumns.TRACK);
    }
    
    /**
     * Map the current row of the cursor to a Metadata object
     *
     * @return the metadata of the row
     */
    public final Metadata toBrowseItem(Cursor c)
    {
        Metadata md = new Metadata();
        Resource res = new Resource();
        // Values are read as strings whatever their stored type. The id becomes the last segment
        // of both the HTTP url and the content URI.
        String id = c.getString(idColumn);
        String title = c.getString(titleColumn);
        String album = c.getString(albumColumn);
        String description = c.getString(descriptionColumn);
        String data = c.getString(dataColumn);
        String mimetype = c.getString(mimeTypeColumn);
        String size = c.getString(sizeColumn);        
        
        if (orientationColumn >= 0)
        {
            res.setAttribute("orientation", c.getString(orientationColumn));
        }
        
        if (resolutionColumn >= 0)
        {
            res.setAttribute("resolution", c.getString(resolutionColumn));
        }
        
        if (durationColumn >= 0)
        {
            // The stored duration is in milliseconds and is rendered as hh:mm:ss, e.g. "3725000"
            // gives 3725 s, so h=1, m=2, s=5 and "01:02:05".
            res.setAttribute("duration", MediaHandler.formatDuration(c.getString(durationColumn)));
        }

        if (dateTakenColumn >= 0)
        {
            res.setAttribute("dateTaken", c.getString(dateTakenColumn));
        }
        
        if (artistColumn >= 0)
        {
            md.putValue("artist", c.getString(artistColumn));
        }
                
        if (albumIdColumn >= 0)
        {
            md.putValue("albumId", c.getString(albumIdColumn));
        }
        
        if (trackColumn >= 0)
        {
            md.putValue("songTrackID", c.getString(trackColumn));
        }
                
        // localurl is content uri
        String localurl = Uri.withAppendedPath(owner.getContentUri(), id).toString();
        
        md.putValue("filePath", data);
        md.putValue("title", title);
        // For a row with display name "beach.jpg" and id 42, this gives "beach.jpg content uri:
        // <content uri>/42". A null description becomes the text "null" through string
        // concatenation.
        md.putValue("description", description + " content uri: " + localurl);
        md.putValue("album", album);
        md.putValue("upnpclass", owner.getUpnpClass());
        
        res.setAttribute("size", size);
        // The base URL and id are joined with no separator added, so any slash has to come from
        // getBaseUrl.
        res.setAttribute("url", owner.getBaseUrl() + id);
        res.setAttribute("localurl", localurl);
        res.setAttribute("filepath", data);
        res.setAttribute("mimetype", mimetype);
        // The protocolInfo attribute is derived only from the row's mime type.
        res.setAttribute("protocolInfo", DlnaProtocolInfo.buildHttpGetProtocolInfo(mimetype));
        md.addResource(res);

        return md;
    }
}
