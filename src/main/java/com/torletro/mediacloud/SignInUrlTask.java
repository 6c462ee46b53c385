/*
 * Waits for the cloud client's initialization to finish, then returns the sign-in URL. An
 * initialization failure is reported as a CloudException.
 */
package com.torletro.mediacloud;

import com.torletro.callback.AsyncCallback;

final class SignInUrlTask implements Runnable {
    final CloudManager manager;
    final AsyncCallback callback;

    SignInUrlTask(CloudManager manager, AsyncCallback callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            CloudClient.getInstance(this.manager.appContext).startInit().get();
            this.callback.onResult(ApiMethod.SIGN_IN_URL.getUrl());
        } catch (Exception e) {
            this.callback.onError(CloudException.fromException(e));
        }
    }
}
