package com.torletro.browser;

/** Update the selection status of media item. */
public interface SelectionListener {
	/** Notify the status of selected data. */
	public void onSelectionChanged(boolean emptySelection, int selectionCount);
}
