package com.torletro.mediacloud;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.torletro.ads.BitmapUtil;
import com.torletro.ads.NetworkHelper;
import com.torletro.cache.CloudCacheManager;
import com.torletro.callback.AsyncCallback;
import com.torletro.callback.DownloadListener;
import com.torletro.media.LocalConfig;
import com.torletro.mediacloud.event.CloudEvent;
import com.torletro.mediacloud.event.DatabaseFlushedEvent;
import com.torletro.mediacloud.event.EventHandler;
import com.torletro.mediacloud.event.SyncCompletedEvent;
import com.torletro.mediacloud.event.SyncUpToDateEvent;
import com.torletro.mediacloud.model.AccountInfo;
import com.torletro.mediacloud.model.ActionType;
import com.torletro.mediacloud.model.FileItem;
import com.torletro.mediacloud.model.ItemList;
import com.torletro.mediacloud.model.MediaTags;
import com.torletro.mediacloud.model.MediaType;
import com.torletro.mediacloud.model.PlaylistType;
import com.torletro.mediacloud.model.SyncState;
import com.torletro.mediacloud.model.SyncStatus;
import com.torletro.mediacloud.network.HttpRequest;
import com.torletro.mediacloud.util.CloudPaths;
import com.torletro.spark.download.DownloadType;
import com.torletro.spark.bridge.PriorityThreadFactory;
import com.torletro.wonton.CloudPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class CloudManager {

    static final String LOG_TAG = CloudManager.class.getSimpleName();
    private static int referenceCount = 0;
    private static CloudManager instance = null;
    Context appContext;
    ExecutorService executor;
    CloudDatabase database;

    // Timers

    Timer autoSyncTimer;
    TimerTask autoSyncTask;

    // Runtime data

    AccountInfo userInfo;
    Future authTask = null;
    int userId = -1;
    CloudPreferences revisionStore;
    Future syncTask = null;
    private HashMap listeners;
    /** Opened by InitDatabaseTask once the database is set; tasks wait for it (bounded). */
    final CountDownLatch databaseReady = new CountDownLatch(1);

    private CloudManager(Context context) {
        Log.v(LOG_TAG, "Construct instance");
        appContext = context.getApplicationContext();
        executor = Executors.newCachedThreadPool(new PriorityThreadFactory("CLM-thread-pool"));
        revisionStore = CloudPreferences.getInstance(appContext);
        listeners = new HashMap();

        // Database opening and session recovery run on a worker so getInstance never blocks on
        // disk or network; tasks wait for the database through databaseReady.
        executor.execute(new InitDatabaseTask(this));
    }

    /**
     * Each call counts a reference; release must be called the same number of times before the
     * instance is torn down.
     */
    public static synchronized CloudManager getInstance(Context context) {
        if (instance == null)
            instance = new CloudManager(context);

        ++referenceCount;
        return instance;
    }

    public final synchronized void release() {
        --referenceCount;
        // The last release shuts everything down; extra release calls are logged and the count is
        // clamped to zero instead of going negative.
        if (referenceCount <= 0) {
            if (referenceCount < 0) {
                Log.w(LOG_TAG, "Warning, reference count is less than zero.");
                referenceCount = 0;
            }
            instance = null;
            Log.v(LOG_TAG, "Destroy instance");

            appContext = null;
            if (executor != null) {
                // shutdownNow interrupts running workers, so pending callbacks may never be
                // invoked after the last release.
                executor.shutdownNow();
                executor = null;
            }
            revisionStore = null;
            if (database != null) {
                database.close();
                database = null;
            }

            // Handler sets are emptied under the same lock used by add and dispatch, so no
            // dispatch runs over a set being cleared.
            synchronized (listeners) {
                for (Object set : listeners.values()) {
                    ((Set) set).clear();
                }
                listeners.clear();
            }

            // Stop auto-sync timer.
            stopAutoSync();
        }
    }

    /**
     * Add an event listener for the event type of the handler.
     * @see com.torletro.mediacloud.event.CloudEvent
     */
    public final void addListener(EventHandler handler) {
        // Listeners are keyed by the simple class name of the event type; postEvent looks them
        // up by the simple name of the event's runtime class, so a subclass event does not reach
        // handlers of its parent type.
        String eventName = handler.eventType.getSimpleName();
        synchronized (listeners) {
            // The same handler added twice is kept once because the set uses its equality.
            HashSet set = (HashSet) listeners.get(eventName);
            if (set == null) {
                set = new HashSet<EventHandler>();
                listeners.put(eventName, set);
            }
            set.add(handler);
        }
        Log.v(LOG_TAG, "addListener: " + eventName);
    }

    final void postEvent(final CloudEvent e) {
        String eventName = e.getClass().getSimpleName();
        // Handlers run while the listener lock is held and on the dispatching worker thread; a
        // handler that calls addListener on another thread would block until dispatch ends.
        synchronized (listeners) {
            HashSet set = (HashSet) listeners.get(eventName);
            if (set != null) {
                for (EventHandler handler : (HashSet<EventHandler>) set) {
                    handler.handle(e);
                }
            }
        }
    }

    /**
     * Every cached file under the PDVD root is removed page by page before the items are replaced
     * with an empty list, so no cache file outlives its database row.
     */
    private void flushCloudDatabase(int startRevision) {
        Log.v(LOG_TAG, "flushCloudDatabase: startRevision will update to rev: " + startRevision);
        int userId = userInfo.getUserId();

        List<FileItem> files;
        int page = 0;
        while (true) {
            // Pages of 100 are read until an empty page comes back.
            ItemList itemList = database.getFilesInFolder(userId, "/PDVD/", SortOrder.ASC, 100, page);
            files = itemList.getItems();
            if (files.size() == 0)
                break;
            for (FileItem file : files) {
                deleteCacheFile(file);
            }
            ++page;
        }

        // Saving an empty list is used as the flush of the user's stored items; the new start
        // revision is then recorded so fetchSyncStatus sees them match.
        List<FileItem> items = Collections.emptyList();
        database.replaceChanges(userId, items);
        revisionStore.setCloudStartRevision(userId, startRevision);

        postEvent(new DatabaseFlushedEvent(this, userId));
    }

    private void deleteCacheFile(FileItem file) {
        CloudCacheManager.deleteCacheFile(appContext, file);
    }

    /**
     * Walks every page of the staged changes under the PDVD root and deletes their cache files, so
     * no cached copy outlives a changed item; an empty first page returns at once.
     */
    final void deleteCacheFiles() {
        Log.v(LOG_TAG, "deleteCacheFiles");
        int accountId = userInfo.getUserId();
        int page = 0;
        while (true) {
            List files = database.getTempSyncItems(accountId, "/PDVD/", page).getItems();
            if (files.size() == 0)
                return;
            for (FileItem file : (List<FileItem>) files) {
                deleteCacheFile(file);
            }
            ++page;
        }
    }

    /**
     * Reports success once signed in; with cached true a known user id is trusted without asking
     * the server.
     */
    public final void isSignedIn(final boolean cached, final AsyncCallback callback) {
        Log.v(LOG_TAG, "isSignedIn");
        if (callback == null)
            throw new IllegalArgumentException("isSignedIn without callback");
        executor.execute(new IsSignedInTask(this, cached, callback));
    }

    /**
     * Start the sign-in flow: the sign-in screen is opened for a result.
     * This operation is performed in worker thread.
     * @param activity
     */
    public final void signIn(final Activity activity) {
        Log.v(LOG_TAG, "signIn");
        executor.execute(new SignInTask(this, activity));
    }

    public final void getSignInUrl(final AsyncCallback callback) {
        Log.v(LOG_TAG, "getSignInUrl");
        if (callback == null)
            throw new IllegalArgumentException("getSignInUrl without callback");
        executor.execute(new SignInUrlTask(this, callback));
    }

    /**
     * Completes the sign-in with the token the sign-in page gave, then posts SignInEvent.
     */
    public final void authorize2(final String accessToken, final AsyncCallback callback) {
        Log.v(LOG_TAG, "authorize2");
        executor.execute(new DispatchEventTask(this, accessToken, callback));
    }

    final void completeSignIn(String accessToken) throws CloudException {
        awaitDatabase();
        authorizeUser(accessToken);
    }

    /**
     * Authorize with the access token.
     * This operation is performed in worker thread.
     * @see AsyncCallback
     * @param accessToken a valid access token.
     */
    public final void authorize(final String accessToken, final AsyncCallback callback) {
        Log.v(LOG_TAG, "authorize(1)");
        if (callback == null)
            throw new IllegalArgumentException("authorize without callback");
        executor.execute(new Runnable() {
            public void run() {
                try {
                    AccountInfo accountInfo = authorizeUser(accessToken);
                    callback.done(accountInfo, null);
                } catch (Exception e) {
                    callback.done(null, CloudException.fromException(e));
                }
            }
        });
    }

    private AccountInfo authorizeUser(String accessToken) throws CloudException {
        Log.v(LOG_TAG, "authorize(2)");
        if (TextUtils.isEmpty(accessToken))
            throw new IllegalArgumentException("authorize without access token");

        // Any failure clears the auth task and user info, so the next ensureAuthorized retries
        // from the stored token.
        try {
            authTask = CloudClient.getInstance(appContext).authorize(accessToken);
            userInfo = (AccountInfo) authTask.get();

            // Save user info for further access ids
            Log.v(LOG_TAG, "saveUserInfo");
            // userId is updated only on a non-null result; a null result keeps the previous id.
            if (userInfo != null) {
                database.saveSignInUser(userInfo);
                userId = userInfo.getUserId();
            }

            Log.v(LOG_TAG, "syncChanges after authorized");
            // Every successful authorization starts a sync, which cancels any sync already
            // running.
            syncChanges();

            return userInfo;
        } catch (Exception e) {
            Log.e(LOG_TAG, "authorize failed: " + e.getMessage());
            authTask = null;
            userInfo = null;
            //Examine for the logout case
            CloudException wrapped = CloudException.fromException(e);
            // Only a rejected token ends the stored session; other errors such as network faults
            // keep the saved session and userId so it can be recovered later.
            if (wrapped.errorCode == ErrorCode.INVALID_ACCESS_TOKEN) {
                if (userId > 0) {
                    // Clean up previous session info
                    database.clearSession();
                    userId = -1;
                }
            }

            throw wrapped;
        }
    }

    //region Auto Sync

    final void cancelSyncTimer() {
        if (autoSyncTask != null) {
            autoSyncTask.cancel();
            autoSyncTask = null;
        }
    }

    /**
     * Stop sync timer and cancel its scheduled task.
     */
    final void stopAutoSync() {
        cancelSyncTimer();
        if (autoSyncTimer != null) {
            // purge drops the cancelled tasks from the timer queue before the reference is
            // dropped.
            autoSyncTimer.cancel();
            autoSyncTimer.purge();
            autoSyncTimer = null;
        }
    }

    /**
     * Restart the sync timer with the sync interval of the signed-in user.
     */
    final void scheduleAutoSync() {
        // A new Timer is made each time because a cancelled Timer cannot schedule again; no timer
        // runs without a signed-in user.
        stopAutoSync();
        AccountInfo info = userInfo;
        if (info == null || info.getHeartbeatInterval() <= 0)
            return;
        autoSyncTask = new AutoSyncTimerTask(this);
        autoSyncTimer = new Timer("CloudManager AutoSyncTimer");
        // The first run and the repeat period both use the user's heartbeat interval, so no sync
        // fires at once from the timer itself.
        autoSyncTimer.schedule(autoSyncTask, info.getHeartbeatInterval(), info.getHeartbeatInterval());
    }

    /**
     * Called by the sync task when it ends, whether it succeeded, failed or was cancelled.
     */
    final void clearSyncingFlag() {
        syncTask = null;
    }

    //endregion

    /**
     * The database is opened on a worker after getInstance; a task that runs before it is set
     * waits for it instead of failing.
     */
    final void awaitDatabase() {
        try {
            databaseReady.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    final synchronized void ensureAuthorized() throws CloudException {
        awaitDatabase();
        // The session is rebuilt only when no auth task or no user info is held, from the access
        // token stored in the database.
        if (authTask == null || userInfo == null) {
            String accessToken = database.getAccessToken();
            if (TextUtils.isEmpty(accessToken))
                throw new CloudException(ErrorCode.NOT_AUTHORIZE, "Last signed-in user not found");
            // authorizeUser also starts a sync, so recovering a session always schedules a sync
            // run.
            userInfo = authorizeUser(accessToken);
        }
    }

    /**
     * Checks only userId, so a session that was cleared on sign-out or token rejection (userId -1)
     * triggers recovery, while a positive id skips the network.
     */
    final synchronized void ensureSignedIn() throws CloudException {
        if (userId < 0)
            ensureAuthorized();
    }

    /**
     * Reads the revision stored for the user and asks the cloud for its status; any error,
     * including a missing session, surfaces as CloudException.
     */
    final SyncStatus heartBeat() throws CloudException {
        Log.v(LOG_TAG, "tickHeartBeat");
        try {
            ensureAuthorized();
            int startRevision = revisionStore.getCloudRevision(userInfo.getUserId());
            Future task = CloudClient.getInstance(appContext).heartBeat(startRevision);
            SyncStatus status = (SyncStatus) task.get();
            if (status.hasChanged()) {
                Log.i(LOG_TAG, "Revision from " + startRevision + " changed to " + status.getLatestRevision() + " after heart beat");
            } else {
                Log.i(LOG_TAG, "Revision didn't change since " + startRevision + " after heart beat");
            }
            return status;
        } catch (Exception e) {
            Log.e(LOG_TAG, "tickHeartBeat failed: " + e.getMessage());
            throw CloudException.fromException(e);
        }
    }

    /**
     * Compare the local revisions with the cloud ones, flushing the local database whenever they
     * no longer match. Returns the cloud status if there are changes to sync, otherwise
     * <value>null</value>.
     */
    final SyncStatus fetchSyncStatus() throws CloudException {
        SyncStatus status;
        // Loops until the local revisions agree with the cloud: each flush resets the local start
        // revision and the next pass repeats the heart beat against the emptied database.
        while (true) {
            status = heartBeat();
            int cloudRevision = revisionStore.getCloudRevision(userInfo.getUserId());
            int cloudStartRevision = revisionStore.getCloudStartRevision(userInfo.getUserId());
            // A positive local revision means this device has synced before, so its start and
            // purged marks can be checked against the cloud; otherwise only the cloud start
            // revision is recorded.
            if (cloudRevision > 0) {
                // A cloud start revision above the local one means the cloud history was
                // restarted, so local items no longer match any revision and are dropped. Example:
                // local start 10, cloud start 15 flushes and records 15.
                if (status.getStartRevision() > cloudStartRevision) {
                    Log.i(LOG_TAG,
                            "syncChanges restart: local start revision[" + cloudStartRevision
                            + "] vs cloud start revision[" + status.getStartRevision() + "]. local db will be flushed.");
                    flushCloudDatabase(status.getStartRevision());
                    continue;
                }
                // When the cloud has purged changes past the local revision, the gap cannot be
                // fetched as partial changes, so the database is rebuilt. Example: local revision
                // 40, purged 55 flushes.
                if (status.getPurgeTo() > cloudRevision) {
                    Log.i(LOG_TAG,
                            "syncChanges purged: local revision[" + cloudRevision + "] vs cloud purged[" + status.getPurgeTo()
                            + "]. local db will be flushed.");
                    flushCloudDatabase(status.getStartRevision());
                    continue;
                }
            } else if (status.getStartRevision() > 0) {
                revisionStore.setCloudStartRevision(userInfo.getUserId(), status.getStartRevision());
            }
            // Changes are pending, so the status goes back to the caller, which fetches partial
            // changes from the local revision up to the latest one.
            if (status.hasChanged()) {
                Log.i(LOG_TAG, "syncChanges start: the latest revision on cloud is " + status.getLatestRevision());
                return status;
            }
            // No changes and the local revision is not ahead of the cloud, or the cloud range is
            // inverted, means the device is up to date. A local revision above the cloud latest,
            // e.g. 70 against 60, falls through and forces a flush.
            if (cloudRevision <= status.getLatestRevision() || status.getLatestRevision() < status.getStartRevision()) {
                break;
            }
            Log.e(LOG_TAG,
                    "syncChanges conflict: local revision[" + cloudRevision + "] vs cloud revision[" + status.getLatestRevision()
                    + "]. local db will be flushed.");
            flushCloudDatabase(status.getStartRevision());
        }
        // Reached only through the break above; listeners are told the data is current and any
        // playlists left in SYNCING state resume downloading.
        Log.i(LOG_TAG, "syncChanges abort: revision[" + status.getLatestRevision() + "] is up to date");
        postEvent(new SyncUpToDateEvent(this, userInfo.getUserId()));
        downloadSyncPlaylists();
        return null;
    }

    /**
     * Requests one page of changes between two revisions on the given pool.
     */
    final Future requestPartialChanges(ExecutorService service, final int fromRevision, final int toRevision,
            final int page, final AsyncCallback callback) {
        Log.v(LOG_TAG, "getPartialChanges: " + fromRevision + " ~ " + toRevision + " page " + page);
        return service.submit(new PartialChangesTask(this, fromRevision, toRevision, page, callback));
    }

    /**
     * Wait for the sync task finished.
     */
    final void waitForSync() {
        // Blocks the calling thread until the running sync ends; failures and cancellation are
        // only logged.
        if (syncTask != null) {
            try {
                syncTask.get();
            } catch (Exception e) {
                Log.e(LOG_TAG, "_waitForSyncTask failed", e);
            }
        }
    }

    /**
     * Try to sync changes, existed sync task will be dismissed.
     */
    public final void syncChanges() {
        Log.v(LOG_TAG, "syncChanges");
        // Only one sync runs at a time; a running task gets an interrupt request and its result is
        // dropped.
        if (syncTask != null)
            syncTask.cancel(true);
        syncTask = executor.submit(new SyncChangesTask(this));
    }

    /**
     * After a completed sync, playlists left in SYNCING state resume downloading.
     */
    final void notifySyncCompleted() {
        downloadSyncPlaylists();
    }

    /**
     * Return the name of the last signed-in account
     */
    public final String getAccountName() {
        Log.v(LOG_TAG, "getAccountName");
        return database.getAccountName();
    }

    /**
     * Logout current signed-in user.
     * This operation is performed in worker thread.
     * @see AsyncCallback
     * @param callback
     */
    public final void signOut(final AsyncCallback callback) {
        Log.v(LOG_TAG, "signOut");
        executor.execute(new SignOutTask(this, callback));
    }

    /**
     * Drops the in-memory session, so the next ensureAuthorized reads the (cleared) stored one.
     */
    final void clearLocalData() {
        awaitDatabase();
        userInfo = null;
        authTask = null;
    }

    /**
     * Returns null on any failure or when the cloud reports no item; a found item is marked UPDATE
     * so saving it records it as present.
     */
    private FileItem getCloudMetadata(String cloudPath) {
        Log.v(LOG_TAG, "getCloudMetadata");
        FileItem cloudFile = null;
        try {
            String[] paths = { cloudPath };
            ItemList list = (ItemList)CloudClient.getInstance(appContext).getMetadata(paths).get();
            if (list.getTotalSize() > 0) {
                cloudFile = (FileItem) list.getItems().get(0);
                cloudFile.setAction(ActionType.UPDATE);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "getCloudMetadata failed", e);
        }
        return cloudFile;
    }

    /**
     * Returns true only when this call created the folder on the server. Paths outside the video
     * and photo upload and thumbnail roots, or whose folder is already in the local database,
     * return false with no request.
     */
    final boolean ensureUploadFolder(String cloudFilePath) throws CloudException {
        String dirPath = null;
        FileItem fileItem;
        boolean created = false;

        String uploadPath = CloudPaths.getUploadPath(MediaType.Video);
        if (cloudFilePath.startsWith(uploadPath)) {
            dirPath = uploadPath;
        } else {
            uploadPath = CloudPaths.getUploadPath(MediaType.Photo);
            if (cloudFilePath.startsWith(uploadPath)) {
                dirPath = uploadPath;
            } else {
                uploadPath = CloudPaths.getMobileThumbnailPath(MediaType.Video);
                if (cloudFilePath.startsWith(uploadPath)) {
                    dirPath = uploadPath;
                } else {
                    uploadPath = CloudPaths.getMobileThumbnailPath(MediaType.Photo);
                    if (cloudFilePath.startsWith(uploadPath))
                        dirPath = uploadPath;
                }
            }
        }

        if (dirPath == null)
            return false;

        fileItem = getItemByPath(dirPath);
        if (fileItem != null)
            return false;

        try {
            Log.v(LOG_TAG, "createUploadFolder");
            // Create a possible uploadFolder on the server if it doesn't already exists
            Future f = CloudClient.getInstance(appContext).createFolder(dirPath, System.currentTimeMillis());
            fileItem = (FileItem) f.get();
            fileItem.setAction(ActionType.UPDATE);
            created = true;
        } catch (Exception e) {
            if (e instanceof CloudException) {
                CloudException cloudException = (CloudException) e;
                // A folder that already exists on the server but not locally is fetched so the
                // local database learns of it.
                if (cloudException.errorCode == ErrorCode.PATH_EXISTED) {
                    // Query metadata from server since the local database may not aware uploadFolder existed in cloud server.
                    fileItem = getCloudMetadata(dirPath);
                }
            }
        } finally {
            // Whatever item was obtained, created or fetched, is saved even when the create
            // failed, so the next call finds it locally.
            if (fileItem != null)
                database.saveItem(userInfo.getUserId(), fileItem);
        }
        return created;
    }

    /**
     * Get upload URLs for the specified file path, creating the upload folder when needed.
     * This operation is performed in worker thread.
     * @see AsyncCallback
     * @param cloudFilePath The file path on the server to upload to
     * @param clientModified modification time of the local file, in milliseconds
     * @param mediaType the type of file
     * @param mediaTags upload file's meta file used to set file's meta information on cloud server
     * @param partCount The number of part URLs wanted
     * @param size Total size to upload
     * @param callback gets the UploadUrls
     */
    public final void getUploadRequest(
            final String cloudFilePath, final long clientModified,
            final MediaType mediaType, final MediaTags mediaTags,
            final int partCount, final long size,
            final AsyncCallback callback) {
        Log.v(LOG_TAG, "getUploadRequest");
        if (callback == null)
            throw new IllegalArgumentException("getUploadRequest without callback");
        isSignedIn(false, new UploadRequestCallback(this, cloudFilePath, clientModified, mediaType, mediaTags,
                partCount, size, callback));
    }

    /**
     * Get sub-folders of the specified path.
     * This operation is performed in worker thread.
     * @see AsyncCallback
     * @param path a valid folder path in the cloud server.
     */
    public final void getFolders(final String path, final int page, final AsyncCallback callback) {
        Log.v(LOG_TAG, "getFolders");
        if (callback == null)
            throw new IllegalArgumentException("getFolders without callback");
        executor.execute(new GetFoldersTask(this, path, page, callback));
    }

    /**
     * Get files of the specified path under server cloud server.
     * This operation is performed in worker thread.
     * @see AsyncCallback
     * @param path a valid file path in the cloud server.
     */
    public final void getFiles(final String path, final int page, final AsyncCallback callback) {
        Log.v(LOG_TAG, "getFiles");
        if (callback == null)
            throw new IllegalArgumentException("getFiles without callback");
        executor.execute(new GetFilesTask(this, path, page, callback));
    }

    /**
     * Waits for any running sync so the listing reflects the latest saved changes; the start path
     * is normalised to a directory path before querying.
     */
    final ItemList queryFiles(String startPath, SortOrder sortOrder, int pageSize, int page) throws CloudException {
        ensureSignedIn();
        waitForSync();

        String startDir = CloudPaths.toDirectoryPath(startPath);
        return database.getFilesInFolder(userId, startDir, sortOrder, pageSize, page);
    }

    final ItemList queryFilesForDate(String rootPath, String dateName, SortOrder sortOrder, int pageSize, int page) {
        String rootDir = CloudPaths.toDirectoryPath(rootPath);
        return database.getFilesForDate(userId, rootDir, dateName, sortOrder, pageSize, page);
    }

    final FileItem getItemByPath(String path) throws CloudException {
        ensureSignedIn();
        return findItem(userId, path);
    }

    private FileItem findItem(int accountId, String path) {
        return database.getChange(accountId, path);
    }

    /**
     * Returns the metadata of one item from the local database, after any running sync.
     * This operation is performed in worker thread.
     *
     * @see AsyncCallback
     * @param cloudFilePath
     * @param callback gets the FileItem, or PATH_NOT_EXISTED
     */
    public final void getMetadata(final String cloudFilePath, final AsyncCallback callback) {
        executor.execute(new GetMetadataTask(this, true, cloudFilePath, callback));
    }

    /**
     * Reads userInfo, not the userId field, so it returns -1 between a failed authorization and
     * the next success even if userId is still set.
     */
    public final int getUserId() {
        return (userInfo == null) ? -1 : userInfo.getUserId();
    }

    /**
     * Return download url from the cloud server.
     * This operation is performed in worker thread.
     *
     * @see AsyncCallback
     * @param cloudPath
     * @param callback
     */
    public final void getDownloadUrl(final String cloudPath, final AsyncCallback callback) {
        Log.v(LOG_TAG, "getDownloadUrl");
        if (callback == null)
            throw new IllegalArgumentException("callback is mandatory");
        if (TextUtils.isEmpty(cloudPath))
            throw new IllegalArgumentException("path is mandatory");

        executor.execute(new GetDownloadUrlTask(this, callback, cloudPath));
    }

    /**
     * The URL is taken from the prepared request without sending it.
     */
    final String fetchDownloadUrl(String cloudPath) throws Exception {
        return ((HttpRequest) CloudClient.getInstance(appContext).getDownloadRequest(cloudPath).get())
                .createRequest().getURI().toString();
    }

    /**
     * Returns album list.
     * This operation is performed in worker thread.
     * @see AsyncCallback
     *
     * @param callback return type a List of AlbumItem
     */
    public final void groupByAlbum(final int page, final AsyncCallback callback) {
        Log.v(LOG_TAG, "groupByAlbum");
        if (callback == null)
            throw new IllegalArgumentException("groupByAlbum without callback");
        executor.execute(new GroupByAlbumTask(this, page, callback));
    }

    /**
     * Returns artist list.
     * This operation is performed in worker thread.
     * @see AsyncCallback
     *
     * @param callback return type a List of ArtistItem
     */
    public final void groupByArtist(final int page, final AsyncCallback callback) {
        Log.v(LOG_TAG, "groupByArtist");
        if (callback == null)
            throw new IllegalArgumentException("groupByArtist without callback");
        executor.execute(new GroupByArtistTask(this, page, callback));
    }

    /**
     * Return song list
     * This operation is performed in worker thread.
     * @see AsyncCallback
     *
     * @param callback return type a ItemList
     */
    public final void getSongs(final int page, final AsyncCallback callback) {
        Log.v(LOG_TAG, "getSongs");
        if (callback == null)
            throw new IllegalArgumentException("getSongs without callback");

        executor.execute(new GetSongsTask(this, page, callback));
    }

    /**
     * Query songs with an album
     * This operation is performed in worker thread.
     *
     * @see AsyncCallback
     * @param albumTitle
     * @param page
     * @param callback
     */
    public final void getSongsByAlbum(final String albumTitle, final String albumArtist, final int page, final AsyncCallback callback) {
        Log.v(LOG_TAG, "getSongsByAlbum");
        if (callback == null)
            throw new IllegalArgumentException("getSongsByAlbum without callback");

        executor.execute(new GetSongsByAlbumTask(this, albumTitle, albumArtist, page, callback));
    }

    /**
     * Query songs with an artist
     * This operation is performed in worker thread.
     *
     * @see AsyncCallback
     * @param callback
     */
    public final void getSongsByArtist(final String artistName, final int page, final AsyncCallback callback) {
        Log.v(LOG_TAG, "getSongsByArtist");
        if (callback == null)
            throw new IllegalArgumentException("getSongsByArtist without callback");

        executor.execute(new GetSongsByArtistTask(this, artistName, page, callback));
    }

    /**
     * Get auto sync playlists.
     * This operation is performed in worker thread.
     *
     * @see AsyncCallback
     * @param type system playlist type
     * @param callback
     */
    public final void getSyncPlaylists(final PlaylistType type, final AsyncCallback callback) {
        Log.v(LOG_TAG, "getSyncPlaylists");
        if (type == null)
            throw new IllegalArgumentException("getSyncPlaylists without playlistType");
        if (callback == null)
            throw new IllegalArgumentException("getSyncPlaylists without callback");
        executor.execute(new GetSyncPlaylistsTask(this, type, callback));
    }

    /**
     * Get all playlists.
     * This operation is performed in worker thread.
     *
     * @see AsyncCallback
     * @param type system playlist type
     * @param callback
     */
    public final void getPlaylists(final PlaylistType type, final AsyncCallback callback) {
        Log.v(LOG_TAG, "getPlaylists");
        if (type == null)
            throw new IllegalArgumentException("getPlaylists without playlistType");
        if (callback == null)
            throw new IllegalArgumentException("getPlaylists without callback");

        executor.execute(new GetPlaylistsTask(this, type, callback));
    }

    /**
     * Load playlists from the local database, filling in their local state and cover.
     *
     * @param autoSync whether to return auto sync playlists
     * @return List Of FileItem
     */
    final ItemList queryPlaylists(int accountId, PlaylistType type, boolean autoSync) {
        awaitDatabase();
        ItemList playlists = database.getPlaylists(accountId, type, autoSync);

        // Each playlist gets a local state taken from its first media item that syncItem reports
        // with a positive state, and a cover thumbnail path.
        for(FileItem playlist : (List<FileItem>) playlists.getItems()) {
            String[] mediaList = playlist.getTags().getMediaList();
            // Playlists with no media keep whatever cover they had, since the cover assignment at
            // the end is skipped.
            if (mediaList == null || mediaList.length <= 0)
                continue;
            // find a first item of locate media path in syncing playlists
            if (playlist.getSyncState() != SyncState.UNSYNC) {
                for(String media : mediaList) {
                    FileItem item = findItem(accountId, media);
                    int localState = syncItem(accountId, item);
                    if (localState > 0) {
                        playlist.setLocalState(localState);
                        break;
                    }
                }
            }

            // find the first item with thumbpath in playlists
            String playlistCover = null;
            if (type == PlaylistType.Music) {
                // Use mosaic cover when music playlist
                int MAX_COVER_COUNT = 4;
                int coverCount = 0;
                List<String> albumList = new ArrayList<>();
                ArrayList<String> pathList = new ArrayList<>();

                for (String media : mediaList) {
                    FileItem item = findItem(accountId, media);
                    if (item == null)
                        continue;
                    MediaTags mediaTags = item.getTags();

                    String cloudUrl = mediaTags.getThumbUrl();
                    if (TextUtils.isEmpty(cloudUrl))
                        continue;

                    // Items with neither album title nor artist are keyed by their thumbnail URL
                    // so each counts as its own album.
                    String albumKey = (TextUtils.isEmpty(mediaTags.getAlbumTitle()) &&
                            TextUtils.isEmpty(mediaTags.getAlbumArtist())) ?
                            cloudUrl : (mediaTags.getAlbumTitle() + "_" + mediaTags.getAlbumArtist());
                    if (!albumList.contains(albumKey)) {
                        // Only thumbnails already in the cache are used; none are downloaded here.
                        File cacheFile = NetworkHelper.getCacheFile(appContext, cloudUrl, DownloadType.THUMBNAIL);
                        if (cacheFile != null) {
                            albumList.add(albumKey);
                            pathList.add(cacheFile.getPath());
                            ++coverCount;
                            if (coverCount >= MAX_COVER_COUNT)
                                break;
                        }
                    }
                }
                // With no cached thumbnail the first media path's thumbnail path is used, whether
                // or not it exists.
                if (coverCount == 0)
                    playlistCover = CloudPaths.toThumbnailPath(mediaList[0]);
                else
                    playlistCover = BitmapUtil.createPlaylistCoverPath(pathList, appContext);
            } else {
                for (String media : mediaList) {
                    FileItem item = findItem(accountId, media);
                    if (item == null)
                        continue;
                    // Other playlist types use the first media item that has a thumbnail; with
                    // none found the cover becomes null.
                    if (!TextUtils.isEmpty(item.getTags().getThumbPath())) {
                        playlistCover = CloudPaths.toThumbnailPath(media);
                        break;
                    }
                }
            }

            playlist.getTags().setThumbPath(playlistCover);
        }
        return playlists;
    }

    /**
     * Load the media items of a playlist, with their local state when the playlist is synced.
     */
    final ItemList queryPlaylistContent(int accountId, String path) throws CloudException {
        awaitDatabase();
        // The playlist is looked up by its directory form of the path; a missing playlist is an
        // error, while missing or invalid media items are just skipped.
        FileItem playlist = findItem(accountId, CloudPaths.toDirectoryPath(path));
        if (playlist == null)
            throw new CloudException(ErrorCode.PATH_NOT_EXISTED, "Playlist [" + path + "] not found");

        ItemList items = new ItemList();
        String[] mediaList = playlist.getTags().getMediaList();
        if (mediaList != null && mediaList.length > 0) {
            for (String mediaPath : mediaList) {
                FileItem media = findItem(accountId, mediaPath);
                if (media != null && media.isPathValid()) {
                    if (playlist.getSyncState() != SyncState.UNSYNC) {
                        int localState = syncItem(accountId, media);
                        if (localState > 0)
                            media.setLocalState(localState);
                    }
                    items.addItem(media);
                }
            }
        }
        return items;
    }

    /**
     * Get one auto sync playlist content.
     * This operation is performed in worker thread.
     *
     * @see AsyncCallback
     * @param path auto sync playlist path
     * @param callback
     */
    public final void getSyncPlaylistContent(final String path, final AsyncCallback callback) {
        Log.v(LOG_TAG, "getSyncPlaylistContent");
        if (callback == null)
            throw new IllegalArgumentException("getSyncPlaylistContent without callback");

        executor.execute(new GetSyncPlaylistContentTask(this, path, callback));
    }

    /**
     * Get one playlist content.
     * This operation is performed in worker thread.
     *
     * @see AsyncCallback
     * @param path playlist path
     * @param callback
     */
    public final void getPlaylistContent(final String path, final AsyncCallback callback) {
        Log.v(LOG_TAG, "getPlaylistContent");
        if (callback == null)
            throw new IllegalArgumentException("getPlaylistContent without callback");

        executor.execute(new GetPlaylistContentTask(this, path, callback));
    }

    /**
     * Get all playlists content
     * This operation is performed in worker thread.
     *
     * @see AsyncCallback
     * @param path JSON array of playlist paths
     * @param callback the merged content
     */
    public final void getPlaylistsContent(final String path, final AsyncCallback callback) {
        Log.v(LOG_TAG, "getPlaylistsContent");
        if (callback == null)
            throw new IllegalArgumentException("getPlaylistContent without callback");

        executor.execute(new GetPlaylistsContentTask(this, path, callback));
    }

    /**
     * Get a list of dates of directory files.
     * This operation is performed in worker thread.
     *
     * @see AsyncCallback
     */
    public final void getDates(final String rootPath, final int page, final AsyncCallback callback) {
        Log.v(LOG_TAG, "getDates");
        if (callback == null)
            throw new IllegalArgumentException("getDates without callback");

        executor.execute(new GetDatesTask(this, rootPath, page, callback));
    }

    /**
     * Get files of the specified path created at the given date.
     * This operation is performed in worker thread.
     * @see AsyncCallback
     *
     * @param rootPath a valid directory path in the cloud server.
     * @param dateName files' create date.
     * @param sortOrder sort order of the files
     * @param page page number
     * @param callback return type a ItemList
     */
    public final void getFilesForDate(final String rootPath, final String dateName, final SortOrder sortOrder, final int page, final AsyncCallback callback) {
        Log.v(LOG_TAG, "getFilesForDate");
        if (callback == null)
            throw new IllegalArgumentException("getFilesForDate without callback");

        executor.execute(new GetFilesForDateTask(this, rootPath, dateName, sortOrder, page, callback));
    }

    /**
     * Download playlist content from cloud
     *
     * @param path playlist path
     */
    public final void downloadPlaylist(final String path) {
        Log.v(LOG_TAG, "downloadPlaylist");
        if (path == null || path.isEmpty())
            return;
        executor.execute(new DownloadPlaylistTask(this, path));
    }

    /**
     * Download all syncing playlists content
     */
    final void downloadSyncPlaylists() {
        Log.v(LOG_TAG, "downloadSyncPlaylists");
        for (PlaylistType playlistType : PlaylistType.values()) {
            try {
                // Only playlists in SYNCING state are resumed; a failure for one playlist type is
                // logged and the other types still run.
                for (FileItem playlist : (List<FileItem>) queryPlaylists(userId, playlistType, true).getItems()) {
                    if (playlist.getSyncState() == SyncState.SYNCING)
                        syncPlaylist(playlist.getPath(), playlist.getSyncState());
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "downloadSyncPlaylists failed with PlaylistType: " + playlistType, e);
            }
        }
    }

    /**
     * Update the sync state of a playlist and download or remove its media content
     *
     * @param path playlist path
     * @param syncState playlist sync state
     */
    public final void syncPlaylist(final String path, final SyncState syncState) {
        Log.v(LOG_TAG, "syncPlaylist");
        if (path == null || path.isEmpty())
            return;

        // The sync state is saved before downloading, so an interrupted run is resumed by
        // downloadSyncPlaylists on the next start or sync.
        executor.execute(new SyncPlaylistTask(this, path, syncState));
    }

    final void downloadMediaItemsInPlaylist(final FileItem playlist, final boolean autoDownload, final AsyncCallback callback) {
        Log.v(LOG_TAG, "downloadMediaItemsInPlaylist");
        if (playlist == null)
            throw new IllegalArgumentException("downloadMediaItemsInPlaylist without playlist metadata");
        executor.execute(new DownloadPlaylistItemsTask(this, callback, playlist, autoDownload));
    }

    /**
     * Sync a cloud file if existed in local filesystem, returns its local state or -1 if the
     * file is not valid.
     *
     * @param accountId current login account id
     * @param cloudFile a file item of the cloud server
     */
    private int syncItem(int accountId, FileItem cloudFile) {
        // Returns -1 for a null item or an item with an invalid path; otherwise the local state
        // comes from the local file resolved against its parent folder's record.
        if (cloudFile == null || !cloudFile.isPathValid())
            return -1;

        String parentPath = CloudPaths.getParentDirectory(cloudFile.getPath());
        FileItem parentFolder = findItem(accountId, parentPath);

        File localFile = CloudPaths.getLocalMediaFile(cloudFile, parentFolder);
        return LocalConfig.syncLocalFile(appContext, cloudFile.getMediaType(), localFile.getPath());
	}

    /**
     * Returns the Set of part numbers already uploaded, read from the list URL of an upload.
     * This operation is performed in worker thread.
     */
    public final void listUpload(final String listUrl, final AsyncCallback callback) {
        Log.v(LOG_TAG, "listUpload");
        if (callback == null)
            throw new IllegalArgumentException("listUpload without callback");
        executor.execute(new ListUploadTask(this, listUrl, callback));
    }

    /**
     * Completes an upload at its complete URL and saves the new file in the local database.
     * This operation is performed in worker thread.
     */
    public final void completeUpload(final String completeUrl, final int partNumbers, final AsyncCallback callback) {
        Log.v(LOG_TAG, "completeUpload");
        if (callback == null)
            throw new IllegalArgumentException("completeUpload without callback");
        executor.execute(new CompleteUploadTask(this, completeUrl, partNumbers, callback));
    }

    /**
     * Aborts an upload at its abort URL.
     * This operation is performed in worker thread.
     */
    public final void abortUrl(final String abortUrl, final AsyncCallback callback) {
        Log.v(LOG_TAG, "abortUrl");
        executor.execute(new AbortUrlTask(this, abortUrl, callback));
    }

    /**
     * Deletes files (and their thumbnails) on the cloud server and in the local database.
     * This operation is performed in worker thread; the listener gets progress and one result.
     *
     * @param callback
     * @param cloudPaths a collection of Strings of valid filePath or folderPath in the cloud server
     */
    public final void deleteFiles(final Collection cloudPaths, final DownloadListener callback) {
        Log.v(LOG_TAG, "deleteFiles");
        if (cloudPaths == null)
            throw new IllegalArgumentException("deleteFiles without paths");
        executor.execute(new DeleteFilesTask(this, callback, cloudPaths));
    }

    final Future submitDelete(ExecutorService service, String path, AsyncCallback callback) {
        return service.submit(new DeleteFileTask(this, path, callback));
    }

    /**
     * A deleted item loses its cached copy.
     */
    final void applyItemAction(FileItem item) {
        if (item.getAction() == ActionType.DELETE)
            deleteCacheFile(item);
    }

    /**
     * Tells listeners of the current instance that the local database changed.
     */
    static void dispatchAction() {
        CloudManager manager = instance;
        if (manager != null)
            manager.postEvent(new SyncCompletedEvent(manager, manager.userId));
    }
}
