package com.torletro.dms.access;

import java.util.TimerTask;

/**
 * Tries the start of the HTTP server (or of the DMS with it) again after a failed start.
 */
final class RetryStartTask extends TimerTask {
    final UPnPMediaServer owner;
    private final String callbackName;
    private final boolean isDmsStart;

    RetryStartTask(UPnPMediaServer owner, String callbackName, boolean isDmsStart) {
        this.owner = owner;
        this.callbackName = callbackName;
        this.isDmsStart = isDmsStart;
    }

    @Override
    public void run() {
        // A DMS retry passes null as the first startDms argument. A server-only retry passes false
        // as the second startHttpServer argument.
        if (isDmsStart) {
            owner.startDms(null, callbackName);
        } else {
            owner.startHttpServer(callbackName, false);
        }
    }
}
