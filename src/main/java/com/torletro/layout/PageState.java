package com.torletro.layout;

/**
 * This class remembers the screen states of individual page.
 */
final class PageState {
    /**
     * Defaults for a page with no saved state: 8 columns, empty title, position 0.
     */
    @SuppressWarnings("unused")
    int columns = 8;
    @SuppressWarnings("unused")
    String title = "";
    int position = 0;
}
