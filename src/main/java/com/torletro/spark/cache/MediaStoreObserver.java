package com.torletro.spark.cache;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;

import com.torletro.ads.LogHelper;

import java.util.ArrayList;

/**
 * @brief A media observer observes the change of the media storage and notifies the registered listeners. Must
 * call init() to initialize underlying resources prior to any observing tasks. Make sure to call release()
 * to release the resources after all observing tasks are finished.
 * @details Lifecycle:
 * <ul>
 * <li>init()</li>
 * <li>invoke other functions to board actual use cases</li>
 * <li>...</li>
 * <li>release()</li>
 * </ul>
 */
public class MediaStoreObserver
{
    /**
     * Singleton with no synchronization; init and release are expected to run on one thread.
     */
    private static final String tag = MediaStoreObserver.class.getSimpleName();
    private static MediaStoreObserver instance = null;

    volatile Handler handler;
    private Context context;
    private ArrayList observers = null;
    private Thread thread;

    /**
     * Instantiate MediaStoreObserver instance and prepare underlying resources. Have to be called prior to
     * any other members.
     * @param context
     *      A reference of android context.
     */
    private MediaStoreObserver(Context context)
    {
        // The observer list is kept so release() can unregister every registered ContentObserver.
        this.context = context;
        this.observers = new ArrayList();
        // handler is assigned by LooperThread after it starts, so wait here until it has been set
        // before any observer can be registered.
        this.thread = new LooperThread(this, tag + ": Looper");
        this.thread.start();
        while (this.handler == null)
            Thread.yield();
    }

    /**
     * A necessary initialization for MediaStoreObserver.
     * @param context
     *      An instance of android context.
     */
    public static void init(Context context)
    {
        // A second init is ignored, so the first context given is the one kept.
        if (MediaStoreObserver.instance == null)
            MediaStoreObserver.instance = new MediaStoreObserver(context);
    }

    /**
     * A necessary releaser for MediaStoreObserver.
     */
    public static void release()
    {
        // Throws NullPointerException if init was not called or release already ran.
        MediaStoreObserver inst = MediaStoreObserver.instance;
        for (int i = 0; i < inst.observers.size(); i++)
        {
            ContentObserver o = (ContentObserver) inst.observers.get(i);
            inst.context.getContentResolver().unregisterContentObserver(o);
        }
        inst.thread.interrupt();
        // Quitting the looper stops delivery of any pending change callbacks.
        inst.handler.getLooper().quit();

        // After this, init can create a fresh instance.
        MediaStoreObserver.instance = null;
    }

    /**
     * Get an instance of MediaStoreObserver. Note that before you call this function, ensure that
     * MediaStoreObserver has been initialized by calling MediaStoreObserver.init(Context context) earlier.
     * @return
     *      An instance of MediaStoreObserver or null if it has not been initialized.
     */
    public static MediaStoreObserver getInstance()
    {
        // Logs but still returns null, so the caller must check the result.
        if (MediaStoreObserver.instance == null)
            LogHelper.logMessage("e", tag, "MVPContentObserver hasn't been initialized.");
        return MediaStoreObserver.instance;
    }

    public final void observeAudioMedia(ChangeListener listener)
    {
        registerObserver(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, listener);
    }

    public final void observeAlbums(ChangeListener listener)
    {
        registerObserver(android.provider.MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, listener);
    }

    public final void observeVideoMedia(ChangeListener listener)
    {
        registerObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, listener);
    }

    public final void observeImageMedia(ChangeListener listener)
    {
        registerObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, listener);
    }

    private void registerObserver(Uri uri, ChangeListener listener)
    {
        ContentObserver observer = new UriObserver(this, this.handler, listener).setUri(uri);
        // notifyForDescendants is true, so changes to individual item URIs under the collection
        // also fire.
        this.context.getContentResolver().registerContentObserver(uri, true, observer);
        this.observers.add(observer);
    }
}
