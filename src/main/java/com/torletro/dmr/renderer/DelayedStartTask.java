package com.torletro.dmr.renderer;

import java.util.TimerTask;

/**
 * Scheduled by StartDmrTask when the HTTP server could not start: starts the renderer again
 * with the same name and callback.
 */
final class DelayedStartTask extends TimerTask {
    private final DmrRenderer renderer;
    private final String deviceName;
    private final String callbackName;

    DelayedStartTask(DmrRenderer renderer, String deviceName, String callbackName) {
        this.renderer = renderer;
        this.deviceName = deviceName;
        // Runs on the Timer's thread, so startDMR is called again off the thread whose first start
        // failed.
        this.callbackName = callbackName;
    }

    @Override
    public final void run() {
        renderer.startDMR(deviceName, callbackName);
    }
}
