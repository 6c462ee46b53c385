package com.torletro.spark.loader;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.util.HashMap;
import java.util.Set;

/**
 * Thumbnail load helper class.<br>
 * Task:
 * Load and return the list of thumbnails that is seeked by the
 * {@link ContentResolver} and {@link Uri} from resource.
 */
public abstract class ThumbnailLoader
{
    /** Logger tag */
    private static final String TAG = ThumbnailLoader.class.getSimpleName();
    /** Source {@link Uri} that is queried */
    protected Uri uri = null;
    /** Indicate the Column of ID for thumbnail query*/
    protected String mediaIdColumn = null;
    /** Indicate the Column of thumbmail source */
    protected String thumbnailColumn = null;
    /** {@link ContentResolver} object */
    protected ContentResolver resolver = null;

    /**
     * Set the {@link ContentResolver} object.<br>
     * @param resolver the resolver object
     * @return this {@link ThumbnailLoader} object
     */
    public final ThumbnailLoader setResolver(ContentResolver resolver)
    {
        this.resolver = resolver;
        return this;
    }

    /**
     * Set the {@link Uri} object.<br>
     * @param uri the {@link Uri} target
     * @return this ThumbnailLoader object
     */
    public final ThumbnailLoader setUri(Uri uri)
    {
        this.uri = uri;
        return this;
    }
    
    /**
     * Set the media ID column's name.<br>
     * @param columnName Column's name
     * @return this {@link ThumbnailLoader} object
     */
    public final ThumbnailLoader setMediaIdColumn(String columnName)
    {
        this.mediaIdColumn = columnName;
        return this;
    }

    /**
     * Set the thumbnail source column's name.
     * @param columnName Column's name
     * @return this {@link ThumbnailLoader} object
     */
    public final ThumbnailLoader setThumbnailColumn(String columnName)
    {
        this.thumbnailColumn = columnName;
        return this;
    }

    /**
     * Return all thumbnails which is queried from resource.<br>
     * @return the list of thumbnails.<br>
     *  <b>NULL</b> is returned if the class
     * is not configured correctly
     */
    public final HashMap getThumbnails()
    {
        // A misconfigured loader returns null rather than an empty map, so callers must handle
        // null separately from "no thumbnails".
        return isConfigured() ? getThumbnailsFromSource(): null;
    }

    /**
     * Returns true only when resolver, URI, media ID column and thumbnail column are all set; the
     * first missing one is logged and later ones are not checked.
     */
    protected boolean isConfigured()
    {
        if ( resolver == null )
        {
            Log.e(TAG, "ContentResolver has not been set");
        }
        else if ( uri == null )
        {
            Log.e(TAG, "URI has not been set");
        }
        else if ( mediaIdColumn == null )
        {
            Log.e(TAG, "Media ID column string has not been set");
        }
        else if ( thumbnailColumn == null )
        {
            Log.e(TAG, "Thumbnail data column string has not been set");
        }
        else
        {
            return true;
        }
        return false;
    }

    /**
     * Return the thumnails by given {@link Set} of ID<br>
     * A new {@link HashMap} is created; the IDs are queried in chunks of 750.
     * @param ids the {@link Set} of Type Long
     * @return The {@link HashMap} instance filled of the queried thumbnails
     */
    protected final HashMap getThumbnailsByIds(final Set ids)
    {
        // Splits the IDs into chunks of at most 750, so each query carries a bounded number of "?"
        // placeholders. For 1600 IDs the chunks are 750, 750 and 100.
        int remains = ids.size();
        int loops = 0;
        final HashMap thumbnails = new HashMap();
        // The set must hold only Long values; any other element type makes toArray throw
        // ArrayStoreException.
        final Long[] longIds = ( Long[] )ids.toArray(new Long[remains]);

        // A do-while runs at least once, so an empty set still issues one query with an empty "IN
        // ( )" list.
        do
        {
            int chunk = ( remains > 750 )
                ? 750
                : remains;
            String[] queryIds = new String[chunk];
            // The offset comes from the pass count. On the third pass begin is 2 * 750 = 1500.
            int begin = loops * 750;
            for ( int i = 0; i < chunk; ++i )
            {
                queryIds[i] = String.valueOf(
                    longIds[begin + i]);
            }
            ++loops;
            remains -= chunk;
            final HashMap ret = queryThumbnails(queryIds);
            // A chunk that fails or matches nothing returns null and is skipped, so the map holds
            // only the chunks that succeeded.
            if ( ret != null )
            {
                // Keys come from cursor.getLong, so they are Long values. A later chunk overwrites
                // an earlier entry with the same ID.
                thumbnails.putAll(ret);
            }
        }
        while ( remains > 0 );

        return thumbnails;
    }

    /**
     * Implement to get the thumbnails from resource.
     * @return the HashMap of thumbnails
     */
    protected abstract HashMap getThumbnailsFromSource();

    /** Private method of querying thumnails by the chunk of IDs.<br>
     * The caller passes at most 750 IDs per chunk.<br>
     * @param ids String array of IDs
     * @return The HashMap instance which is filled of queried thumnails
     */
    private HashMap queryThumbnails(final String[] ids)
    {
        String[] selects = new String[]
        {
            mediaIdColumn,
            thumbnailColumn
        };
        final String idName = mediaIdColumn;
        final int count = ids.length;
        // The selection is built as "<idColumn> IN (?,?,...)" with one placeholder per ID. The IDs
        // are passed as selection arguments, not pasted into the SQL.
        final StringBuilder sb = new StringBuilder(512);
        sb.append(idName)
            .append(" IN (");
        
        for ( int i = 0; i < count; ++i )
        {
            sb.append("?");
            // No comma follows the last placeholder. For 3 IDs this yields "?,?,?".
            if ( i != count - 1 )
            {
                sb.append(",");
            }
        }

        final String selection = sb.append(") ").toString();
        Cursor cursor = null;
        try
        {
            cursor = resolver.query(
                uri,
                selects,
                selection,
                ids,
                null);
        }
        catch ( IllegalStateException e )
        {
            Log.e(
                TAG,
                "Cannot query thumbnail",
                e);
        }
        if ( cursor == null )
        {
            return null;
        }
        else if ( cursor.getCount() == 0 )
        {
            cursor.close();
            return null;
        }
        final int id =
            cursor.getColumnIndex(
                mediaIdColumn);
        final int data =
            cursor.getColumnIndex(
                thumbnailColumn);
        // If either column is missing from the result, the query is treated as failed.
        if ( id < 0 || data < 0 )
        {
            cursor.close();
            return null;
        }
        final HashMap ret =
            new HashMap(
                cursor.getCount());
        while ( cursor.moveToNext() )
        {
            ret.put(
                cursor.getLong(id),
                cursor.getString(data));
        }

        cursor.close();

        return ret;
    }
}
