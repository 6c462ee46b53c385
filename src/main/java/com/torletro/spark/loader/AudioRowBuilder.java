/*
 * Maps one grouped audio cursor row to a MediaItem for the album and artist listings. Column
 * indexes are resolved lazily on the first row and then reused. Each item also carries the row's
 * album id and artist name.
 */
package com.torletro.spark.loader;

import android.database.Cursor;

public final class AudioRowBuilder extends MediaCursorMapper
{
    final AudioHandler musicHandler;
    protected int artistColumn = -1;
    protected int albumIdColumn = -1;

    public AudioRowBuilder(AudioHandler musicHandler, String idColumn,
            String labelColumn)
    {
        super(idColumn, labelColumn, 1);
        this.musicHandler = musicHandler;
    }

    @Override
    public final void resolveColumns(Cursor cursor)
    {
        // The cursor must contain artist and album_id, as AudioHandler.projection does. Otherwise
        // getColumnIndexOrThrow throws IllegalArgumentException.
        super.resolveColumns(cursor);
        artistColumn = cursor.getColumnIndexOrThrow("artist");
        albumIdColumn = cursor.getColumnIndexOrThrow("album_id");
    }

    @Override
    public final MediaItem mapRow(Cursor cursor, int position)
    {
        // If any index is still -1, this is the first row or no resolve has happened yet, so all
        // four indexes are looked up again.
        if (labelIndex == -1 || valueIndex == -1 || artistColumn == -1 || albumIdColumn == -1)
        {
            resolveColumns(cursor);
        }

        // The item text is read from valueIndex, and mediaKey is album_id. For artist groups this
        // means the key points at an album, not at the artist.
        MediaItem item = new MediaItem(position, cursor.getString(valueIndex), mediaType);
        item.mediaKey = cursor.getLong(albumIdColumn);
        item.description = cursor.getString(artistColumn);
        return item;
    }

}
