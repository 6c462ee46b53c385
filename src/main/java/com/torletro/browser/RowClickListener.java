package com.torletro.browser;

/** Notify media item clicking event. */
public interface RowClickListener {
	/** Notify pressed item once. */
	public void onRowClick(int index);

	/** Notify pressed item with long time. */
	public void onRowLongClick(int index);
}
