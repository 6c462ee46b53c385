/*
 * Starts the cloud client's initialization without waiting for it, then opens SignInActivity for a
 * result from the given activity. The same number serves as the sign-in type extra and as the
 * request code. Failures are only logged.
 */
package com.torletro.mediacloud;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.torletro.mediacloud.auth.SignInActivity;

final class SignInTask implements Runnable {
    final CloudManager manager;
    final Activity activity;

    SignInTask(CloudManager manager, Activity activity) {
        this.manager = manager;
        this.activity = activity;
    }

    @Override
    public final void run() {
        try {
            CloudClient.getInstance(this.manager.appContext).startInit();
            Intent intent = new Intent(this.manager.appContext, SignInActivity.class);
            intent.putExtra("_intent_cse_sign_in_type_", 5203001);
            this.activity.startActivityForResult(intent, 5203001);
        } catch (Exception e) {
            Log.e(CloudManager.LOG_TAG, "Cannot do sign-in flow", e);
        }
    }
}
