package com.torletro.browser;

import com.torletro.callback.AsyncCallback;
import com.torletro.mediacloud.model.SyncState;

/** Application facility to download and sync cloud playlists. */
public interface DataRequestHandler {
	/** Download the playlist's items. */
    public void downloadPlaylist(String playlistPath);
    
    /** Set the playlist's sync state. */
    public void syncPlaylist(String playlistPath, SyncState state) ;
    
    /** Read the playlist's sync state asynchronously and report it to the callback. */
    public void getSyncState(String playlistPath, AsyncCallback callback);    
}
