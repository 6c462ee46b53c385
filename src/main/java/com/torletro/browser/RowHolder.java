/*
 * Caches a row's subviews and records which item, by index and file path, the recycled row
 * currently shows, so getView can skip rebinding it.
 */
package com.torletro.browser;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

final class RowHolder {
    /**
     * -1 never equals an item index, so a newly inflated row is always bound the first time.
     */
    int         rowId = -1;
    String      key;

    View        playingView;

    ImageView   albumArt;

    TextView    album;
    TextView    artist;
    TextView    title;
    TextView    track;


    CheckBox    checkBox;
}
