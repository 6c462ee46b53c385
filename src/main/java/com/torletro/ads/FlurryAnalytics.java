/*
 * Forwards analytics sessions and events to FlurryAgent, but only while the build config flag is
 * on and analytics has not been disabled at runtime.
 */
package com.torletro.ads;

import android.content.Context;

import com.torletro.huf4android.App;
import com.torletro.rpijcvir.powerdvd.PDA111031_02.R;
import com.flurry.android.FlurryAgent;

import java.util.Map;

public class FlurryAnalytics {
    private static final String tag = FlurryAnalytics.class.getSimpleName();

    private static boolean isAnalyticsEnabled() {
        // Both conditions are checked on every call, so changing the opt-out takes effect at the
        // next event or session call.
        return App.getConfigBoolean(R.bool.CONFIG_ENABLE_FLURRY_ANALYTICS) && !App.isAnalyticsDisabled();
    }

    public static void logEvent(String eventId, Map params) {
        if (isAnalyticsEnabled())
            FlurryAgent.logEvent(eventId, params);
    }
    
    public static void startSession(Context context) {
        if (isAnalyticsEnabled())
            FlurryAgent.onStartSession(context, App.getResString(R.string.KEY_FLURRY_ANALYTICS));
    }
    
    public static void endSession(Context context) {
        if (isAnalyticsEnabled())
            FlurryAgent.onEndSession(context);
    }
}
