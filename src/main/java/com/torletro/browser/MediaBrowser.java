package com.torletro.browser;

import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * To present the interface to provide basic API to cooperate with BrowserView.
 */
public interface MediaBrowser {
	
	/**
	 * Add the media-info json as an item. 
	 * @param lastItem true when this is the last item of the current batch.
	 * @param id media ID.
	 * @param property media info.
	 */
	public abstract void addData(boolean lastItem, int id, String property);
	
	/**
	 * Shows or hides item labels; does nothing without a label layer.
	 */
	public abstract void setLabelVisible(boolean visible);

	/** Set click listener which will be called when the item is clicked. */
	public abstract void setClickListener(RowClickListener listener);

	/** Set request handler from app to get more data */
	public abstract void setDataRequestHandler(DataRequestHandler provider);

	/**
	 * Picks the field addData puts in the caption: artist, album, or title for every other type.
	 */
	public abstract void setCaptionType(CaptionType catType);
	
	/**
	 * Set the media type 
	 * @param type the media type.
	 */
	public abstract void setType(String type);
	
	/**
	 * Clears all items and sets the new total; scrollToFirst is only logged.
	 */
	public abstract void reload(int dataCount, boolean scrollToFirst);

	/**
	 * Toggle to normal|edit view mode
	 * @param newMode
	 */
	public abstract void setViewMode(ViewMode newMode);
	
	/**
	 * Has no effect in MediaBrowserView.
	 */
	public abstract void setSelectionLimit(int count);

	/** SelectionListener will be called when the selection changed. */
	public abstract void setSelectionListener(SelectionListener listener);

	/**
	 * The listener is told false only when every selectable item is checked.
	 */
	public abstract void setCheckedData(int index, boolean selected);
	public abstract boolean isCheckedData(int index);
	public abstract ArrayList getCheckedData();
	
	/**
	 * Refresh the view when refreshData is true.
	 */
	public abstract void toggleView(boolean refreshData);
	
	/**
	 * Use specific image to replace the selected slot
	 * @param index the index of target slot.
	 * @param thumbFilePath the thumbnail path.
	 * @param caption the text displayed in this slot.
	 * @param subcaption the second text displayed in this slot.
	 */
	public abstract void replaceData(int index, String thumbFilePath, String caption, String subcaption);

	/**
	 * Whether the item count changed since start().
	 */
	public abstract boolean isDataChanged();
	
	/** 
	 * Reset the data changed state.
	 */
	public abstract void start();

	/**
	 * Called by leaving from media browser view. 
	 */
	public abstract void destroy();
	
	/**
	 * Called before configuration changed, such as screen.orientation, 
	 * locale, keyboard type.
	 */
	public abstract void preConfigChange();
	
	/** Called after configuration changed */
	public abstract void postConfigChange();

	/** Set the parent container view. */
	public abstract void setParentView(ViewGroup v);	
}
