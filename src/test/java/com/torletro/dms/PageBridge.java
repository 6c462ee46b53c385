package com.torletro.dms;

import static org.junit.Assert.fail;

import android.app.Activity;

import com.torletro.jsbridge.JsBridge;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The page side of the DLNA bridges (media server and renderer tests): records the callbacks [function, event, json]. */
public final class PageBridge implements JsBridge {
    final Activity activity;
    final LinkedBlockingQueue<String[]> calls = new LinkedBlockingQueue<String[]>();

    public PageBridge(Activity activity) {
        this.activity = activity;
    }

    /**
     * Both entry points record the call the same way. params must hold at least two entries: the
     * event name, then its JSON text.
     */
    public void CallJSFunction(String method, String[] params) {
        AddJSFunction(method, params);
    }

    public void AddJSFunction(String method, String[] params) {
        calls.add(new String[] {method, params[0], params[1]});
    }

    public Activity getActivity() {
        return activity;
    }

    /** The text of the next callback for the event, skipping others. */
    public String next(String event) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            String[] call = calls.poll(200, TimeUnit.MILLISECONDS);
            if (call != null && call[1].equals(event)) {
                return call[2];
            }
        }
        // fail throws, so the return after it is never reached.
        fail("no callback " + event);
        return null;
    }
}
