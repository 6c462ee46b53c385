package com.torletro.browser;

/**
 * A callback interface for a row in the list view.
 *
 */
public interface RowClickListener {
    /**
     * The callback for a click event on a row.
     * @param index The index of the clicked track
     *
     */
    public void onRowClick(int index);

    /**
     * The callback for a long click event on a row.
     * @param index The index of the clicked track
     *
     */
    public void onRowLongClick(int index);
}
