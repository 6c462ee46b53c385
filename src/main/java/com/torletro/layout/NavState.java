package com.torletro.layout;

import com.torletro.huf4android.HufHost;

import java.util.ArrayList;

/**
 * One navigation step of the {@link ViewLayoutManager}: the page navigated to, the page left on a
 * push (pending) and the pages popped (visited). Once the new page shows, instantCallback tells
 * the page script.
 */
final class NavState {
    /** The script function told about each navigation: (current, pending, visited). */
    static final String JS_CALLBACK = "huf.pal.onNavigate";

    private final ViewLayoutManager owner;
    private String currentName = "";
    private final ArrayList<String> pendingNames = new ArrayList<String>();
    private final ArrayList<String> visitedNames = new ArrayList<String>();

    NavState(ViewLayoutManager owner) {
        this.owner = owner;
    }

    void setCurrentName(String name) {
        // A null name is stored as the empty string, so the callback never receives null.
        currentName = name == null ? "" : name;
    }

    /** A null name (nothing was below) is not recorded. */
    void addPendingName(String name) {
        if (name != null) {
            pendingNames.add(name);
        }
    }

    void addVisitedName(String name) {
        if (name != null) {
            visitedNames.add(name);
        }
    }

    /**
     * Does nothing without a host. The lists are never cleared, so every call reports all names
     * added so far.
     */
    void instantCallback() {
        if (owner.hufHost == null) {
            return;
        }
        HufHost.callJSFunction(owner.hufHost, JS_CALLBACK, new String[] {
                currentName, join(pendingNames), join(visitedNames) });
    }

    /**
     * Joins the names with commas and no trailing comma, so [Home, Music] gives "Home,Music".
     */
    private static String join(ArrayList<String> names) {
        StringBuilder sb = new StringBuilder();
        for (String n : names) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(n);
        }
        return sb.toString();
    }
}
