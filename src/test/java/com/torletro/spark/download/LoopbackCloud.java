package com.torletro.spark.download;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.Looper;

import com.torletro.callback.AsyncCallback;
import com.torletro.mediacloud.CloudManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

import java.net.BindException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import cloudserver.CloudServer;

/** Test fixture: the loopback cloud server with one signed-in account, and bound services. */
public final class LoopbackCloud {
    public static final String ACCOUNT = "transfer@example.com";

    public final CloudServer server;
    public final CloudManager cloud;

    private LoopbackCloud(CloudServer server, CloudManager cloud) {
        this.server = server;
        this.cloud = cloud;
    }

    /** Starts the server on the app's port (waiting while another test run holds it) and signs in. */
    public static LoopbackCloud start() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CloudServer server = null;
        for (int i = 0; server == null; i++) {
            try {
                server = CloudServer.start(CloudServer.DEFAULT_PORT);
            } catch (BindException e) {
                if (i > 300) throw e;
                Thread.sleep(200);
            }
        }
        String token = server.signIn(ACCOUNT);
        CloudManager cloud = CloudManager.getInstance(app());
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<Object> error = new AtomicReference<Object>();
        cloud.authorize(token, new AsyncCallback() {
            @Override
            public void onResult(Object result) {
                done.countDown();
            }

            @Override
            public void onError(Object e) {
                error.set(e);
                done.countDown();
            }
        });
        await(done, 20);
        assertTrue("sign-in failed: " + error.get(), error.get() == null);
        return new LoopbackCloud(server, cloud);
    }

    public void stop() {
        cloud.release();
        server.stop();
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Creates the service and lets bindService hand its binder to the caller. */
    public static <T extends Service> T bindable(Class<T> type) {
        T service = Robolectric.buildService(type).create().get();
        ComponentName name = new ComponentName(app(), type);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app(), type), name, service.onBind(new Intent(app(), type)));
        return service;
    }

    /** Waits for the latch while running what was posted to the main looper. */
    public static void await(CountDownLatch latch, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!latch.await(20, TimeUnit.MILLISECONDS)) {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    /** Waits until the condition holds, running the main looper meanwhile. */
    public static void waitFor(Condition condition, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.holds()) {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** The media scanner answers each scan at once (Robolectric's never calls back). */
    @Implements(MediaScannerConnection.class)
    public static class Scanner {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                       MediaScannerConnection.OnScanCompletedListener callback) {
            if (callback != null && paths != null) {
                for (String path : paths) {
                    callback.onScanCompleted(path, null);
                }
            }
        }
    }
}
