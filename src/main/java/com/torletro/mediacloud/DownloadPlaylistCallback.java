/*
 * Receives the local paths of a downloaded playlist's media and mirrors the playlist into the
 * device media store. It maps the playlist type to a media type number and looks up the media
 * store ids for those paths. It then adds the ids to a playlist with the same display title, which
 * is created if needed. Errors are only logged.
 */
package com.torletro.mediacloud;

import android.content.Context;
import android.util.Log;

import com.torletro.callback.AsyncCallback;
import com.torletro.media.MediaStorePlaylists;
import com.torletro.mediacloud.model.FileItem;
import com.torletro.mediacloud.model.PlaylistType;

import java.util.List;

final class DownloadPlaylistCallback extends AsyncCallback {
    final DownloadPlaylistTask task;
    final FileItem playlist;

    DownloadPlaylistCallback(DownloadPlaylistTask task, FileItem playlist) {
        this.task = task;
        this.playlist = playlist;
    }

    @Override
    public final void handleError(Object obj) {
        Log.e(CloudManager.LOG_TAG, "downloadPlaylist failed");
    }

    @Override
    public final void handleResult(Object obj) {
        String[] strArr = (String[]) obj;
        PlaylistType playlistType = this.playlist.getTags().getPlaylistType();
        Context context = this.task.manager.appContext;
        String displayTitle = this.playlist.getDisplayTitle();
        int mediaType;
        // Music, Video and Photo map to 1, 2 and 3; any other type throws, and the media store is
        // left untouched.
        switch (playlistType) {
            case Music:
                mediaType = 1;
                break;
            case Video:
                mediaType = 2;
                break;
            case Photo:
                mediaType = 3;
                break;
            default:
                throw new IllegalArgumentException("Cannot recognize playlistType: " + playlistType);
        }
        List mediaIds = MediaStorePlaylists.findMediaIds(context, MediaStorePlaylists.getContentUri(mediaType), strArr);
        // When no media ids match, no playlist is created or changed.
        if (mediaIds.size() != 0) {
            MediaStorePlaylists.addToPlaylist(context, mediaType, MediaStorePlaylists.getOrCreatePlaylist(context, mediaType, displayTitle), mediaIds);
        }
    }
}
