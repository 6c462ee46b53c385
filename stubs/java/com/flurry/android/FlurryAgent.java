/*
 * Stand-in for the Flurry analytics SDK: keeps the session and events inside the app (in memory)
 * and sends nothing anywhere.
 */
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {

    private static final List<String> events = new ArrayList<String>();
    private static int sessions;

    private FlurryAgent() {
    }

    public static synchronized void onStartSession(Context context, String apiKey) {
        sessions++;
    }

    public static synchronized void onEndSession(Context context) {
        if (sessions > 0) {
            sessions--;
        }
    }

    public static synchronized void logEvent(String eventId, Map<String, String> params) {
        // Params are dropped here; Flurry records them.
        events.add(eventId);
    }
}
