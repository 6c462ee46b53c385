package com.torletro.browser;

import com.torletro.callback.AsyncCallback;
import com.torletro.mediacloud.model.SyncState;

/** Application facility to provide basic download/prefetch capability for media files. */
public interface DataRequestHandler {
	/** Prefetch the item. */
    public void prefetchItem(String fileId);
    
    /** Load the item with the given state. */
    public void loadItem(String fileId, SyncState state) ;
    
    /** Load the item asynchronously and report the result to the callback. */
    public void loadItemAsync(String fileId, AsyncCallback callback);    
}
