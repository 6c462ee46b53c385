package com.torletro.layout;

/**
 * A page that shows media from a source the side panel picks: local device, cloud or home media.
 */
public interface NavigationHost {
    /**
     * Each call switches the page's source. Implementations may do more afterwards, as
     * MusicBrowserController does for the cloud.
     */
    void gotoLocalDevice();

    void gotoCLCloud();

    void gotoHomeMedia();

    void doRefresh();

    /** Points the top bar's side panel arrow open (true) or closed. */
    void changeArrow(boolean up);
}
