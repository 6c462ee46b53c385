/*
 * Looks up a playlist by path and starts a manual download of its media. DownloadPlaylistCallback
 * then adds the downloaded files to the device media store. Failures are only logged.
 */
package com.torletro.mediacloud;

import android.util.Log;

import com.torletro.mediacloud.model.FileItem;

final class DownloadPlaylistTask implements Runnable {
    final CloudManager manager;
    final String playlistPath;

    DownloadPlaylistTask(CloudManager manager, String playlistPath) {
        this.manager = manager;
        this.playlistPath = playlistPath;
    }

    @Override
    public final void run() {
        try {
            FileItem itemByPath = this.manager.getItemByPath(this.playlistPath);
            this.manager.downloadMediaItemsInPlaylist(itemByPath, false, new DownloadPlaylistCallback(this, itemByPath));
        } catch (Exception e) {
            Log.e(CloudManager.LOG_TAG, "downloadPlaylist failed: " + e.getMessage());
        }
    }
}
