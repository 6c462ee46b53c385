/*
 * Immutable pair of a view name and a filter, consumed by TopBar.showNavigation.
 */
package com.torletro.widget;

public final class Navigation {
    public final String viewName;
    public final MediaFilter filter;

    public Navigation(String viewName, MediaFilter filter) {
        this.viewName = viewName;
        this.filter = filter;
    }
}
