/*
 * Collects the ids found in a caller-supplied cursor between a start position and an exclusive end
 * position, then resolves their thumbnails through the inherited getThumbnailsByIds. All four
 * fluent setters must be called before use, because isConfigured treats -1, or a null cursor, as
 * unset.
 */
package com.torletro.spark.loader;

import android.database.Cursor;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class CursorRangeLoader extends ThumbnailLoader {
    private final static String TAG = CursorRangeLoader.class.getSimpleName();

    protected Cursor cursor = null;
    protected int columnIndex = -1;
    protected long startPosition = -1L;
    protected long endPosition = -1L;

    public final CursorRangeLoader setCursor(Cursor cursorValue) {
        cursor = cursorValue;
        return this;
    }

    public final CursorRangeLoader setColumnIndex(int index) {
        columnIndex = index;
        return this;
    }

    public final CursorRangeLoader setStartPosition(long startPositionValue) {
        startPosition = startPositionValue;
        return this;
    }

    public final CursorRangeLoader setEndPosition(long endPositionValue) {
        endPosition = endPositionValue;
        return this;
    }

    @Override
    protected final boolean isConfigured() {
        // Only the first missing setting is logged, but any one of them makes the loader
        // unconfigured.
        if (super.isConfigured()) {
            if (cursor == null) {
                Log.e(TAG, "Cursor has not been set");
            } else if (columnIndex == -1) {
                Log.e(TAG, "Column index of Id has not been set");
            } else if (startPosition == -1L) {
                Log.e(TAG, "Start position has not been set");
            } else if (endPosition == -1L) {
                Log.e(TAG, "End position has not been set");
            } else {
                return true;
            }
        }
        return false;
    }

    @Override
    protected final HashMap getThumbnailsFromSource() {
        // End is exclusive: start 10 and end 15 give count 5 and read positions 10 through 14,
        // while an empty or reversed range returns null.
        int count = (int) (endPosition - startPosition);
        if (count <= 0) {
            return null;
        }

        // Repeated ids in the range collapse to one, so each id is requested only once.
        Set idSet = new HashSet(count);
        cursor.moveToPosition((int) startPosition);
        idSet.add(cursor.getLong(columnIndex));

        // The cursor is left on the last row read and is not closed here.
        for (int i = (int) startPosition + 1; i < endPosition; i++) {
            cursor.moveToPosition(i);
            idSet.add(cursor.getLong(columnIndex));
        }

        return getThumbnailsByIds(idSet);
    }
}
