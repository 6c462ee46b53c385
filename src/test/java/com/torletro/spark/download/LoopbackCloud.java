package com.torletro.spark.download;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;

import com.torletro.cache.CloudCacheManager;
import com.torletro.callback.AsyncCallback;
import com.torletro.mediacloud.CloudException;
import com.torletro.mediacloud.CloudManager;
import com.torletro.mediacloud.MediaCloudClient;
import com.torletro.mediacloud.event.CloudEvent;
import com.torletro.mediacloud.event.EventHandler;
import com.torletro.mediacloud.event.SyncCompletedEvent;
import com.torletro.mediacloud.event.SyncFailedEvent;
import com.torletro.mediacloud.event.SyncUpToDateEvent;
import com.torletro.mediacloud.model.FileItem;
import com.torletro.wonton.CloudPreferences;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.net.BindException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import cloudserver.CloudServer;

/** Test fixture: the loopback cloud server with one signed-in account, and bound services. */
public final class LoopbackCloud {
    /**
     * The single account used both to sign in and to own every file put on the server.
     */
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
        // as on Android, a request sent with "Connection: close" leaves no pooled connection behind
        System.setProperty("http.keepAlive", "false");
        CloudServer server = null;
        // Retries every 200 ms; the 301st retry's failure is rethrown, after about 60 s of
        // waiting.
        for (int i = 0; server == null; i++) {
            try {
                server = CloudServer.start(CloudServer.DEFAULT_PORT);
            } catch (BindException e) {
                if (i > 300) throw e;
                Thread.sleep(200);
            }
        }
        // singletons outlive the app of an earlier test (its context, database, cloud revision)
        forget(CloudPreferences.class, "instance");
        forget(CloudManager.class, "instance", "referenceCount");
        forget(CloudCacheManager.class, "instance", "referenceCount");
        forget(DownloadManager.class, "instance", "refCount");
        CloudManager cloud = CloudManager.getInstance(app());
        LoopbackCloud fixture = new LoopbackCloud(server, cloud);
        try {
            // Listeners are added before sign-in so the sync that sign-in starts is caught by
            // awaitSync.
            for (Class type : new Class[] {SyncCompletedEvent.class, SyncFailedEvent.class, SyncUpToDateEvent.class}) {
                cloud.addListener(new EventHandler(type) {
                    @Override
                    public void handle(CloudEvent event) {
                        fixture.syncs.add(event);
                    }
                });
            }
            final CountDownLatch done = new CountDownLatch(1);
            final AtomicReference<Object> error = new AtomicReference<Object>();
            cloud.authorize2(server.signIn(ACCOUNT), new AsyncCallback() {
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
            fixture.awaitSync();
            return fixture;
        } catch (Exception | AssertionError e) {
            // Releasing the client and stopping the server on any failure frees the port for the
            // next run.
            fixture.stop();
            throw e;
        }
    }

    /**
     * Filled by the listeners added in start; the initializer runs in the constructor, before
     * start uses it.
     */
    private final LinkedBlockingQueue<CloudEvent> syncs = new LinkedBlockingQueue<CloudEvent>();

    private void awaitSync() throws InterruptedException {
        CloudEvent event = syncs.poll(20, TimeUnit.SECONDS);
        // Completed and up-to-date both count as a sync; a failed sync or 20 s of silence fails
        // the test.
        assertTrue("no sync", event != null && !(event instanceof SyncFailedEvent));
    }

    /** Syncs the client with the server, as the app's auto-sync does. */
    public void sync() throws InterruptedException {
        // Cleared first so an event from an earlier sync is not taken as this one's.
        syncs.clear();
        cloud.syncChanges();
        awaitSync();
    }

    /** Stores a file on the server for this account and gives the client's item of it. */
    public FileItem putFile(String path, String mediaType, byte[] data) throws Exception {
        server.putFile(ACCOUNT, path, mediaType, "{}", data);
        return item(path);
    }

    /** The client's item of a server path, syncing until the client has it. */
    public FileItem item(String path) throws Exception {
        // At most six attempts, each after a fresh sync. The CloudException from the sixth is
        // rethrown.
        for (int i = 0; ; i++) {
            sync();
            try {
                return MediaCloudClient.getFileItem(app(), path);
            } catch (CloudException e) {
                if (i >= 5) throw e;
            }
        }
    }

    public void stop() {
        cloud.release();
        server.stop();
    }

    /** Drops a singleton left by an earlier test: references to null, counts to 0. */
    public static void forget(Class<?> type, String... names) throws Exception {
        for (String name : names) {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            // Only static fields are touched. int counts are set to 0, AtomicInteger counts are
            // reset in place, and any other field is set to null.
            if (field.getType() == int.class) {
                field.setInt(null, 0);
            } else if (field.getType() == AtomicInteger.class) {
                ((AtomicInteger) field.get(null)).set(0);
            } else {
                field.set(null, null);
            }
        }
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Creates the service and lets bindService hand its binder to the caller. */
    public static <T extends Service> T bindable(Class<T> type) {
        // a device always holds the sticky battery broadcast the services read at creation
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        T service = Robolectric.buildService(type).create().get();
        ComponentName name = new ComponentName(app(), type);
        // Registers the binder for this intent so a bindService call for the service receives it.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app(), type), name, service.onBind(new Intent(app(), type)));
        return service;
    }

    /** Waits for the latch while running what was posted to the main looper. */
    public static void await(CountDownLatch latch, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        // Polls every 20 ms and runs main-looper work in between, since callbacks posted there
        // would otherwise never run under Robolectric.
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
            // With no callback or no paths there is nothing to report. Each path is answered with
            // a null Uri.
            if (callback != null && paths != null) {
                for (String path : paths) {
                    callback.onScanCompleted(path, null);
                }
            }
        }
    }
}
