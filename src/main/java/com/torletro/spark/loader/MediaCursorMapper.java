/*
 * Maps rows of a MediaStore cursor to MediaItem objects. The value column supplies each item's
 * title. The label column is only required to exist, and its index doubles as the "not resolved
 * yet" marker. Column indexes are resolved on the first mapRow call and then cached, so one mapper
 * must only see cursors with the same layout.
 */
package com.torletro.spark.loader;

import android.database.Cursor;
import android.provider.BaseColumns;
import android.provider.MediaStore;

public class MediaCursorMapper
{
    protected String labelColumn;
    protected String valueColumn;
    protected int labelIndex = -1;
    protected int valueIndex = -1;
    protected int idIndex = 0;
    protected int dataIndex = 0;
    protected int orientationIndex = -1;

    protected int mediaType = 0;

    public MediaCursorMapper(String label, String value, int mediaType)
    {
        labelColumn = label;
        valueColumn = value;
        this.mediaType = mediaType;
    }

    public void resolveColumns(Cursor cur)
    {
        // getColumnIndexOrThrow throws IllegalArgumentException when the id, label, value or data
        // column is missing.
        idIndex = cur.getColumnIndexOrThrow(BaseColumns._ID);
        labelIndex = cur.getColumnIndexOrThrow(labelColumn);
        valueIndex = cur.getColumnIndexOrThrow(valueColumn);
        dataIndex = cur.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);

        // initialize media-specific properties
        if (mediaType == 3)
        {
            // Only media type 3 reads orientation. Every other type keeps -1 here, and mapRow then
            // reports 0.
            orientationIndex = cur.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);
        }
    }

    public MediaItem mapRow(Cursor cur, int backId)
    {
        if ((labelIndex == -1) || (valueIndex == -1))
        {
            resolveColumns(cur);
        }

        int orientation = 0;
        if (orientationIndex != -1)
        {
            orientation = cur.getInt(orientationIndex);
        }

        return new MediaItem(
            backId,
            cur.getString(valueIndex),
            mediaType,
            cur.getLong(idIndex),
            cur.getString(dataIndex),
            orientation);
    }
}
