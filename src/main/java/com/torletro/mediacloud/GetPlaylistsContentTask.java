/*
 * Merges the contents of several playlists into one list. The input is a JSON array of playlist
 * paths. After waitForSync, each path's content is queried and appended in array order, and null
 * results are skipped. Bad JSON or a failed query ends the whole request with a CloudException and
 * no partial list.
 */
package com.torletro.mediacloud;

import android.util.Log;

import com.torletro.callback.AsyncCallback;
import com.torletro.mediacloud.model.ItemList;

import org.json.JSONArray;

final class GetPlaylistsContentTask implements Runnable {
    final CloudManager manager;
    final String playlistsJson;
    final AsyncCallback callback;

    GetPlaylistsContentTask(CloudManager manager, String playlistsJson, AsyncCallback callback) {
        this.manager = manager;
        this.playlistsJson = playlistsJson;
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            ItemList content;
            this.manager.waitForSync();
            JSONArray jSONArray = new JSONArray(this.playlistsJson);
            ItemList itemList = new ItemList();
            for (int i = 0; i < jSONArray.length(); i++) {
                String string = jSONArray.getString(i);
                content = this.manager.queryPlaylistContent(this.manager.userId, string);
                if (content != null) {
                    itemList.addAll(content);
                }
            }
            this.callback.onResult(itemList);
        } catch (Exception e) {
            Log.e(CloudManager.LOG_TAG, "getPlaylistsContent failed: " + e.getMessage());
            this.callback.onError(CloudException.fromException(e));
        }
    }
}
