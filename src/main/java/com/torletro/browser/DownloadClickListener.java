/*
 * On a tap of the header download button, shows a download progress dialog if the host provides a
 * layout manager, then asks the sync handler to download the playlist for the adapter's current
 * albumKey.
 */
package com.torletro.browser;

import android.view.View;

import com.torletro.layout.ViewLayoutManager;

final class DownloadClickListener implements View.OnClickListener {

    final AlbumTrackListAdapter adapter;
    DownloadClickListener(AlbumTrackListAdapter adapter) {
        this.adapter = adapter;
    }
    @Override
    public final void onClick(View view) {
        final ViewLayoutManager layout = (ViewLayoutManager) adapter.host.getJavaScriptInterface("HUFLAYOUTMANAGER");
        if (layout != null) {
            layout.popDownloadProgressDialog(0, 0);
        }
        adapter.syncListener.downloadPlaylist(adapter.albumKey);
    }
}
