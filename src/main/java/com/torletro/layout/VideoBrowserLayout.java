/*
 * Video page of the browser: it builds the page through the base view as a VideoBrowser type and
 * supplies a top-bar configuration that names the script module controlling it. Activation
 * re-applies the inherited view type after the base setup, and going to CLCloud makes the media
 * controller show cloud videos.
 */
package com.torletro.layout;

import android.util.Log;

import com.torletro.browser.BrowserView;
import com.torletro.huf4android.HufHost;
import com.torletro.widget.MediaType;
import com.torletro.widget.ModuleConfig;

/**
 * Browser page for videos.
 */
public class VideoBrowserLayout extends BrowserView {

  private static final String logTag = VideoBrowserLayout.class.getSimpleName();
  private ModuleConfig topBarSpec = null;

  public VideoBrowserLayout(HufHost host) {
    super(host, PageType.VideoBrowser);
  }

  @Override
  public void activate() {
    Log.v(logTag, "activate");
    super.activate();
    // Re-applies the view type held by the base class once the base activation has run.
    setViewType(viewType);
  }

  @Override
  public ModuleConfig getTopBarSpec() {
    // Built on first request and then reused for later calls.
    if (topBarSpec == null) {
      topBarSpec = new ModuleConfig();
      topBarSpec.moduleName = "huf.VideoBrowserController";
    }
    return topBarSpec;
  }

  @Override
  public void gotoCLCloud() {
    super.gotoCLCloud();
    // Called after the base navigation so that the cloud listing is limited to video media.
    mediaController.showCloudMedia(MediaType.Video);
  }
}
