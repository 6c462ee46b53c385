/*
 * Routes string data from a numbered pipe to the JavaScript callback of the listener registered
 * under that number. bind draws a random unused id and records this instance's listener in a map
 * shared by all instances and guarded by LOCK; write queues a task on this instance's
 * single-thread executor that looks up the listener for the given id and calls the function named
 * by setOnNitifyCallback with the id and the data. release stops the executor, drops the listener
 * and removes this id from the map.
 */
package com.torletro.wonton;

import com.torletro.jsbridge.JavaScriptBridge;
import com.torletro.jsbridge.JsBridge;

import java.util.Date;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PipeManager implements JavaScriptBridge {

    protected static final HashMap listeners = new HashMap<Integer, JsBridge>();

    protected String callbackName = null;

    private int pipeId = -1;
    protected JsBridge listener;
    private ExecutorService executor;

    protected static final Object LOCK = new Object();
    protected static final Random random = new Random(new Date().getTime());

    public PipeManager(JsBridge listener) {
        this.listener = listener;
        this.executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public final void release() {
        this.executor.shutdownNow();
        this.listener = null;
        unbind(String.valueOf(pipeId));
    }

    public final String bind() {
        String pipeId;
        synchronized (LOCK) {
            do {
                // nextInt(Integer.MAX_VALUE) returns 0 to Integer.MAX_VALUE - 1, so an id is never
                // negative and never equals the unbound value -1; the loop redraws until the id is
                // free.
                this.pipeId = random.nextInt(Integer.MAX_VALUE);
            } while (listeners.containsKey(this.pipeId));
            listeners.put(this.pipeId, this.listener);
            pipeId = String.valueOf(this.pipeId);
        }
        return pipeId;
    }

    public static void unbind(String pipeId) {
        synchronized (LOCK) {
            int id = Integer.parseInt(pipeId);
            listeners.remove(id);
        }
    }

    public final void setOnNitifyCallback(String callbackName) {
        this.callbackName = callbackName;
    }

    public final void write(final String id, final String data) {
        this.executor.execute(new Runnable() {
            @Override
            public final void run() {
                Thread.currentThread().setName("PipeManager: " + id);
                int pipe = Integer.parseInt(id);
                JsBridge listener = null;
                synchronized (PipeManager.LOCK) {
                    listener = (JsBridge) listeners.get(pipe);
                }
                // Nothing is called when the id is not bound, for example after release, or when
                // no callback name has been set.
                if (listener != null && callbackName != null) {
                    String[] params = {String.valueOf(pipe), data};
                    listener.CallJSFunction(callbackName, params);
                }
                Thread.currentThread().setName("PipeManager: Idle");
            }
        });
    }
}
