package com.torletro.ijcvir.powerdvd.ho;

import android.app.Activity;

/**
 * Stand-in for the host app's NativeBridge (com.torletro.ijcvir.powerdvd.ho), outside code not in
 * this checkout. Only the back-key hand-off that SignInActivity uses: the activity is finished.
 */
public final class NativeBridge {
    private NativeBridge() {
    }

    public static void onBackPressed(Activity activity) {
        activity.finish();
    }
}
