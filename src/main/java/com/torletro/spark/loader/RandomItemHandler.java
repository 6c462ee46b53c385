/*
 * Fills a browse result with up to request.limit items taken from random rows of a cursor. For
 * object ids containing "music", it queries the owner's thumbnail URI with the owner's projection
 * and selection. If that yields no rows, it falls back to plain ids from the content URI; every
 * other id queries the content URI directly. Each pick must pass an album art check (music only)
 * and yield a non-empty thumbnail, otherwise it counts as an error. The iteration after the third
 * error ends the loop. Rows are drawn with replacement, and totalMatches reports the cursor size,
 * not the number of items returned.
 */
package com.torletro.spark.loader;

import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.torletro.ads.AlbumArtHelper;
import com.torletro.ads.LogHelper;
import com.torletro.spark.didl.BrowseRequest;
import com.torletro.spark.didl.BrowseResult;
import com.torletro.spark.didl.ItemObject;
import com.torletro.spark.didl.Metadata;

import java.util.Date;
import java.util.Random;

/** Fetches media items randomly.
 * Items without album art are skipped; after 3 skipped items no more items are fetched.<br>
*/
public final class RandomItemHandler extends DeletableHandler
{
    /**
     * Refers to the same handler that the superclass constructor stores in its own owner field.
     */
    final MediaHandler owner;
    
    public RandomItemHandler(MediaHandler owner, String title)
    {
        super(owner, title);
        this.owner = owner;
    }
    
    @Override
    public final void browse(BrowseRequest request, BrowseResult result)
    {
        result.callerId = request.objectId;
        // This changes the caller's request. MediaHandler.resolveAlbumArt reads a true hasFilter
        // as "fetch the thumbnail now" rather than queueing it.
        request.hasFilter = true;
        
        Cursor cursor = null;
        int columnIdx = -1;
        int columnData = -1;
        
        if (request.objectId.indexOf("music") >= 0)
        {
            String[] projection = owner.getProjection();
            String selection = owner.getSelection();

            try
            {
                cursor = owner.resolver.query(owner.getThumbnailUri(), projection, selection, null, null);
            }
            catch (IllegalStateException e)
            {
                // If the query throws, cursor stays null and the result reports zero matches.
                e.printStackTrace();
            }
            
            if (cursor != null)
            {
                if (cursor.getCount() != 0)
                {
                    columnIdx = cursor.getColumnIndex(owner.getIdColumn());
                    columnData = cursor.getColumnIndex(owner.getDataColumn());                    
                }
                else
                {
                    cursor.close();
                    String[] idProjection = { BaseColumns._ID };
                    cursor =  owner.resolver.query(owner.getContentUri(), idProjection, null, null, null);
                    // The fallback cursor has only the id column, so columnData stays -1 and every
                    // path is null.
                    columnIdx = 0;
                }
            }
        }
        else
        {
            String[] idProjection = { BaseColumns._ID };
            cursor =  owner.resolver.query(owner.getContentUri(), idProjection, null, null, null);
            columnIdx = 0;
        }
        
        if (cursor != null && cursor.getCount() != 0)
        {
            int count = cursor.getCount();          
            // Initiate the Random object with the timestamp 
            Random ran = new Random(new Date().getTime());      
            int inx = -1;
            int item = 0;
            
            // Count of skipped items; the loop stops once it reaches 3
            int error = 0;
            
            while (item < request.limit)
            {
                // Each draw is independent, so the same row can be picked more than once.
                inx = ran.nextInt(count);
                cursor.moveToPosition(inx);
                Metadata md = new Metadata();
                long id = cursor.getLong(columnIdx);
                String path = null;
                
                if (columnData >= 0)
                {
                    path = cursor.getString(columnData);
                }
                
                // Check the uri existence when the request is for music.
                // Force to fetch another object.
                if (request.objectId.indexOf("music") >= 0)
                {
                    Uri uri = AlbumArtHelper.getAlbumArtUri(owner.resolver, 0L, id);
                    
                    // Skips from this check and the thumbnail check share one counter. For
                    // example, after three misses error is 3, and on the next iteration one of the
                    // break checks always ends the loop.
                    if (uri == null && error < 3)
                    {
                        error++;
                        continue;
                    }

                    if (error >= 3)
                    {
                        break;
                    }
                }

                // The owner's own resolveThumbnail decides how the thumbnail is found, given the
                // row id and the possibly null file path.
                String albumArt = owner.resolveThumbnail(request, result, id, path);

                // guard to avoid from the case when missing resource
                if ((albumArt == null || albumArt.length() == 0) && error < 3)
                {                    
                    error++;
                    continue;
                }

                if (error >= 3)
                {
                    break;
                }
                
                LogHelper.logMessage("d", MediaHandler.TAG,
                       "HomeHandler::browse:[" + request.objectId + "]" +
                       " data:[" + path + "]" +
                       " albumArt:[" + albumArt + "]");

                md.putValue("albumArtURI", albumArt);
                md.putValue("upnpclass", owner.getUpnpClass());
                String oid = String.valueOf(id);
                // The object id is the bare row id, and its parent is the request path.
                ItemObject o = new ItemObject(oid, request.path, md);
                result.addResult(o);
                item++;
            }

            cursor.close();
            // With 500 candidate rows and a limit of 10, at most 10 items are added, but
            // totalMatches is 500.
            result.setTotalMatches(count);
        }        
        else
        {
            result.setTotalMatches(0);
            
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }
}
