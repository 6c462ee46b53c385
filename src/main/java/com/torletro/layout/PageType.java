/*
 * Lists the app's pages, pairing each page with its layout resource and the string name used to
 * look it up.
 */
package com.torletro.layout;

import com.torletro.rpijcvir.powerdvd.PDA111031_02.R;

public enum PageType {
    Home(R.layout.view_home,"Home"),
    About(R.layout.view_about,"About"),
    SidePanel(R.layout.view_sidepanel,"SidePanel"),
    DMSSetting(R.layout.view_dmssetting,"DMSSetting"),
    MusicPlayer(R.layout.view_musicplayer,"MusicPlayer"),
    PhotoPlayer(R.layout.view_photoplayer,"PhotoPlayer"),
    CloudSetting(R.layout.view_cloudsetting,"CloudSetting"),
    VideoSetting(R.layout.view_videosetting,"VideoSetting"),
    /**
     * The music, photo and video browsers share one content-browser layout.
     */
    MusicBrowser(R.layout.view_content_browser,"MusicBrowser"),
    PhotoBrowser(R.layout.view_content_browser,"PhotoBrowser"),
    VideoBrowser(R.layout.view_content_browser,"VideoBrowser"),
    VideoPlayerDMR(R.layout.view_videoplayerdmr,"VideoPlayerDMR");

    private final int layoutRes;
    /**
     * Each name matches its constant's identifier in the table above.
     */
    private final String name;
    PageType(int val,String name)
    {
        layoutRes = val;
        this.name = name;
    }

    /**
     * Scans every constant and compares names exactly. An unknown or null name returns null.
     */
    public static PageType fromName(String name)
    {
        for(PageType t : values() ) {
            if(t.getName().equals(name))
                return t;
        }
        return null;
    }
    
    public final int getLayoutRes()
    {
        return layoutRes;
    }

    public final String getName()
    {
        return name;
    }

}
