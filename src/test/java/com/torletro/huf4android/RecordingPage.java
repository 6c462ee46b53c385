package com.torletro.huf4android;

import org.robolectric.Robolectric;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The start page as a test sees it: a MainPage that records the JS calls it makes. */
public class RecordingPage extends MainPage {
    public final LinkedBlockingQueue<String[]> calls = new LinkedBlockingQueue<>();

    /** Binds the app's services (see StartApp.bindServices) and starts a page. */
    public static RecordingPage launch() throws Exception {
        StartApp.bindServices();
        return Robolectric.buildActivity(RecordingPage.class).setup().get();
    }

    @Override
    public void CallJSFunction(String method, String[] params) {
        // params may be null; the record then holds only the method name.
        String[] call = new String[1 + (params == null ? 0 : params.length)];
        call[0] = method;
        for (int i = 1; i < call.length; i++) {
            call[i] = params[i - 1];
        }
        calls.add(call);
    }

    /** The next call to the given JS function, waiting up to 5 s; null if none came. */
    public String[] next(String method) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        String[] call;
        // Each poll waits only for the time left, at least 1 ms, so other calls do not stretch the
        // 5 s limit. Skipped calls are taken off the queue and lost to later next calls.
        while ((call = calls.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null) {
            if (call[0].equals(method)) {
                return call;
            }
        }
        return null;
    }
}
