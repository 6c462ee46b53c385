package com.torletro.spark.bridge;

import android.util.Log;

import com.torletro.huf4android.HufHost;
import com.torletro.jsbridge.JavaScriptBridge;
import com.torletro.spark.share.ShareHelper;
import com.torletro.spark.cache.BucketCache;
import com.torletro.spark.cache.MediaStoreObserver;
import com.torletro.spark.cache.ThumbnailManager;
import com.torletro.spark.didl.BrowseResult;
import com.torletro.spark.didl.MimeTypeRouter;
import com.torletro.spark.loader.HandlerRegistry;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The Class containing the media library functions called from JavaScript. All parameters are passed as strings.
 */
public class MediaLibraryBridge implements JavaScriptBridge, BrowseListener {

  static final String TAG = MediaLibraryBridge.class.getSimpleName();
  /**
   * The media library handler registry, shared by all instances.
   */
  private static HandlerRegistry library = null;
  static MediaBrowser browser = null;
  /**
   * A counter counting how many class instances using the singleton library service. Only the first instance and last
   * instance will do initialization and uninitialization.
   */
  private static final AtomicInteger refCount = new AtomicInteger(0);
  /**
   * A concurrent locker for refCount initializing and uninitializing the shared library.
   */
  private Semaphore lock = new Semaphore(1, true);

  /**
   * The executor is fixed and shared for any type of browse calls.
   */
  private ExecutorService executor;

  /**
   * HufHost
   */
  HufHost host;
  /**
   * Currently active browse tasks keyed by thread id.
   */
  private HashMap activeRequests;

  /**
   * Instantiates a new media library bridge.
   *
   * @param host The HufHost object.
   */
  public MediaLibraryBridge(HufHost host) {
    this.host = host;
    activeRequests = new HashMap();
    // Each instance adds one to the shared reference count and gets its own executor.
    initDevice();
  }

  /**
   * Initialize the device.
   * <p/>
   * <li>Acquire the semaphore to get exclusive access.</li>
   * <li>If reference count is one, it will also initialize the shared library and its handlers.
   * <li>Create the executor of this instance and release the semaphore.
   */
  public void initDevice() {

    try {

      lock.acquire();

      // Only the instance that moves the count from 0 to 1 builds the shared registry, router
      // entry and browser; later instances reuse the static fields.
      int refCount = MediaLibraryBridge.refCount.incrementAndGet();
      Log.d(TAG, "Reference Count = " + refCount);

      if (refCount == 1) {
        Log.d(TAG, "Initializing");
        MediaStoreObserver.init(host.getApplicationContext());
        MimeTypeRouter router = MimeTypeRouter.getInstance();
        library = new HandlerRegistry(host.getApplicationContext(), "id_medialibrary", "Media Library");
        router.addRouter(library);
        // The browser is created on the router after the registry has been added to it.
        browser = new MediaBrowser(router);

        // Each handler is enabled only when the registry reports it disabled.
        if (!library.isMusicEnabled()) {
          library.enableMusicHandler("music", "all music", "music album", "music artist", "music playlist");
        }

        if (!library.isVideoEnabled()) {
          library.enableVideoHandler("video", "all video", "local media");
        }

        if (!library.isImageEnabled()) {
          library.enableImageHandler("image", "all images", "local media");
        }

        // A thumbnail cache failure is only logged; the rest of initialization continues.
        if (!ThumbnailManager.init(host.getApplicationContext())) {
          Log.e(TAG, "Failed to initialize thumbnail cache service");
        }

        BucketCache.registerObservers();
      }
      // Every instance, not just the first, gets its own pool of three threads, shared by its
      // browse and thumbnail calls.
      executor = Executors.newFixedThreadPool(3);
      lock.release();

    } catch (Exception e) {
      Log.e(TAG, e.getMessage());
    }
  }

  /**
   * Release this instance. If reference count is zero, the shared library will also get released.
   */
  @Override
  public void release() {

    // Local copy used for ThumbnailManager.release below.
    HufHost host = this.host;

    try {

      lock.acquire();

      int refCount = MediaLibraryBridge.refCount.decrementAndGet();
      Log.d(TAG, "Reference Count = " + refCount);

      // The last instance tears down the shared state: it clears the router, drops the static
      // library and browser, and releases the observers, thumbnails and bucket cache.
      if (refCount == 0) {
        Log.d(TAG, "Uninitializing");
        MimeTypeRouter router = MimeTypeRouter.getInstance();
        if (router != null) {
          router.clear();
        }

        library = null;
        browser = null;
        MediaStoreObserver.release();
        ThumbnailManager.release(host);
        BucketCache.invalidate();

      } else if (refCount < 0) {
        MediaLibraryBridge.refCount.set(0);
        Log.v(TAG, "Reference Count is Corrected to 0");
      }

      if (executor != null) {
        // Interrupts running tasks of this instance only; other instances keep their executors.
        executor.shutdownNow();
        executor = null;
      }

      lock.release();
    } catch (Exception e) {
      Log.e(TAG, "Uninitialization failed", e);
    }

    // The host is cleared even when the locked block threw.
    this.host = null;
  }

  /**
   * Retrieves a list of media content by the specified request.
   *
   * @param query              The browse request.
   * @param offset             The start index.
   * @param count              The number of items.
   * @param threadId           The thread id.
   * @param jsCallbackFunction The javascript callback function name.
   * @param pageSize           The page size.
   * @param mode               The browse mode.
   */
  public void browse(String query, String offset, String count, String threadId, String jsCallbackFunction,
      String pageSize, String mode) {
    try {
      BrowseTask task = new BrowseTask(browser, host, threadId, jsCallbackFunction, this);

      task.setQuery(query);
      task.setOffset(offset);
      task.setCount(count);
      task.setPageSize(pageSize);
      task.setMode(mode);

      synchronized (this.activeRequests) {
        // The task is registered before it is queued, so cancelRequest can find it even before it
        // starts. A second request with the same threadId replaces the earlier map entry.
        this.activeRequests.put(threadId, task);
      }

      this.executor.execute(task);

    } catch (Exception e) {
      Log.e(TAG, "browse failed", e);
    }
  }

  /**
   * Retrieves thumbnail urls of the contents specified by urlList parameter.
   *
   * @param urlList            The requested items.
   * @param threadId           The thread id.
   * @param jsCallbackFunction The javascript callback function name.
   * @param pageSize           The page size.
   */
  public void getThumbnails(String urlList, String threadId, String jsCallbackFunction, String pageSize) {
    try {
      BrowseTask task = new BrowseTask(browser, host, threadId, jsCallbackFunction, this);

      task.setPendingJson(urlList);
      task.setPageSize(pageSize);
      task.enableJsonMode();

      synchronized (this.activeRequests) {
        this.activeRequests.put(threadId, task);
      }

      this.executor.execute(task);

    } catch (Exception e) {
      Log.e(TAG, "thumbnail failed", e);
    }
  }

  /**
   * Browses a single item synchronously.
   */
  public BrowseResult getMediaItem(String objectId) {
    // Runs on the caller's thread, asking for one item at offset 0.
    return browser.browse(objectId, 0, 1, "", true);
  }

  @Override
  public void onBrowseTerminated(String id) {
    Log.d(TAG, "Thread " + id + " is terminated and removed from pool.");
    // Tasks report here when they end, so finished requests leave the map.
    synchronized (this.activeRequests) {
      this.activeRequests.remove(id);
    }
  }

  /**
   * Cancel a request by Thread ID. If no such request is active, an interruption is reported to the event callback.
   *
   * @param id The Thread ID.
   */
  public void cancelRequest(String id, String eventCallback) {

    BrowseTask task;
    synchronized (activeRequests) {
      // Only the lookup is locked; cancel runs outside the lock.
      task = (BrowseTask) activeRequests.get(id);
    }

    if (task != null) {
      Log.d(TAG, "Cancel " + id);
      task.cancel();
    } else {
      // For an unknown id, such as a request that already ended, JavaScript still gets an
      // interrupted notice on eventCallback.
      BrowseTask.sendInterrupted(id, host, eventCallback);
    }
  }

  /**
   * Create a media from json string.
   *
   * @param destPath           The target path.
   * @param newItemJson        Json string definition.
   * @param data               Extra data.
   * @param jsCallbackFunction JavaScript callback function.
   */
  public void createObject(final String destPath, final String newItemJson, final String data,
      final String jsCallbackFunction) {

    // Each mutation runs on a new thread rather than the executor, so the pool size does not limit
    // it and release does not stop it.
    Thread thread = new Thread() {
      @Override
      public final void run() {

        BrowseResult result = null;
        JSONArray json = null;
        try {

          json = new JSONArray(newItemJson);

          String category = destPath;
          // A destPath of "0" is passed on as a null category.
          if ("0".equals(destPath)) {
            category = null;
          }

          result = browser.createObject(category, json, data);
        } catch (JSONException e) {
          Log.e(TAG, "createObject failed", e);
          return;
        }

        if (result == null) {
          Log.e(TAG, "Browse Result is null after createObject");
        }

        String[] params = { result.toJson("BROWSE_OK") };
        Log.d(TAG, "Browse Result for createObject: " + params[0]);
        host.CallJSFunction(jsCallbackFunction, params);
      }
    };
    thread.start();
  }

  /**
   * Destroy an existing media.
   *
   * @param destPath           The target path.
   * @param idList             An array list contains media ids.
   * @param data               Extra data.
   * @param jsCallbackFunction JavaScript callback function.
   */
  public void destroyObject(final String destPath, final String idList, final String data,
      final String jsCallbackFunction) {

    Thread thread = new Thread() {
      @Override
      public final void run() {

        BrowseResult result = null;
        JSONArray json = null;
        try {
          json = new JSONArray(idList);

          String category = destPath;
          if ("0".equals(destPath)) {
            category = null;
          }

          result = browser.destroyObject(category, json, data);

        } catch (JSONException e) {
          Log.e(TAG, "destroyObject failed", e);
          return;
        }

        if (result == null) {
          Log.e(TAG, "Browse Result is null after destroyObject");
        }

        String[] params = { result.toJson("BROWSE_OK") };
        Log.d(TAG, "Browse Result for destroyObject: " + params[0]);
        host.CallJSFunction(jsCallbackFunction, params);
      }
    };
    thread.start();
  }

  /**
   * Update an existing media.
   *
   * @param destPath           The ObjectID.
   * @param newItemJson        A json contains the media information of updated fields.
   * @param data               Extra data.
   * @param jsCallbackFunction JavaScript callback function.
   */
  public void updateObject(final String destPath, final String newItemJson, final String data,
      final String jsCallbackFunction) {

    Thread thread = new Thread() {
      @Override
      public final void run() {

        BrowseResult result = null;

        String category = destPath;
        if ("0".equals(destPath)) {
          category = null;
        }

        // The JSON string is passed on unparsed, unlike createObject and destroyObject.
        result = browser.updateObject(category, newItemJson, data);
        if (result == null) {
          Log.e(TAG, "Browse Result is null after updateObject");
        }

        String[] params = { result.toJson("BROWSE_OK") };
        Log.d(TAG, "Browse Result for updateObject: " + params[0]);
        host.CallJSFunction(jsCallbackFunction, params);
      }
    };
    thread.start();
  }

  /**
   * Search certain objects by search criteria.
   *
   * @param destPath           The object ID.
   * @param query              The search criteria.
   * @param offset             The start index.
   * @param extra              The limit.
   * @param data               Extra data.
   * @param jsCallbackFunction JavaScript callback function.
   */
  public void search(final String destPath, final String query, final String offset, final String extra,
      final String data, final String jsCallbackFunction) {

    Thread thread = new Thread() {
      @Override
      public final void run() {

        BrowseResult result = null;

        String category = destPath;
        if ("0".equals(destPath)) {
          category = null;
        }

        result = browser.search(category, query, offset, extra, data);

        if (result == null) {
          Log.e(TAG, "Browse Result is null after calling search");
        }

        String[] params = { result.toJson("BROWSE_OK") };
        Log.d(TAG, "Browse Result for destroyObject: " + params[0]);
        host.CallJSFunction(jsCallbackFunction, params);
      }
    };
    thread.start();
  }

  public void getSendToList(final String objectId, final String startIndex, final String data, final String callback) {

    new Thread() {
      @Override
      public void run() {
        ShareHelper handler = new ShareHelper(host);
        // A non-numeric startIndex throws NumberFormatException on this thread, and the callback
        // is then not called.
        String[] result = { handler.queryShareTargets(objectId, Integer.valueOf(startIndex), data) };
        host.CallJSFunction(callback, result);
      }
    }.start();

  }

  /**
   * Runs on the caller's thread.
   */
  public void startSendTo(String objectId, String target, String newName, String callback) {
    ShareHelper handler = new ShareHelper(host);
    handler.startSendToIntent(objectId, target, newName, callback);
  }
}
