/*
 * Completes sign-in with the given token, posts a SignInEvent for the user now held by the
 * manager, and reports success. A CloudException from sign-in skips the event and goes to the
 * callback's error path.
 */
package com.torletro.mediacloud;

import com.torletro.callback.AsyncCallback;
import com.torletro.mediacloud.event.SignInEvent;

final class DispatchEventTask implements Runnable {
    final CloudManager manager;
    final String token;
    final AsyncCallback callback;

    DispatchEventTask(CloudManager manager, String token, AsyncCallback callback) {
        this.manager = manager;
        this.token = token;
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            this.manager.completeSignIn(this.token);
            this.manager.postEvent(new SignInEvent(this.manager, this.manager.userInfo.getUserId()));
            this.callback.onResult(null);
        } catch (CloudException e) {
            this.callback.onError(e);
        }
    }
}
