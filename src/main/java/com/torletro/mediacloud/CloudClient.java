/*
 * Implements the cloud API as HTTP requests whose endpoint URLs mostly come from ApiMethod, which
 * is filled by name from server responses. getInstance fills the static identity fields and
 * registers the init URL once. startInit sends those fields to that URL on its own thread and
 * registers every method URL the response lists. Every other operation first blocks in
 * ensureInitialized until init has succeeded, then builds a request, runs it through CloudHttp and
 * throws the response's error when it is not successful. authorize stores the accessToken that the
 * later calls send, and signOut clears it, so calls made before authorize send a null token.
 */
package com.torletro.mediacloud;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.torletro.ads.MediaUriUtil;
import com.torletro.huf4android.App;
import com.torletro.mediacloud.model.AccountInfo;
import com.torletro.mediacloud.model.DownloadInfo;
import com.torletro.mediacloud.model.FileItem;
import com.torletro.mediacloud.model.ItemList;
import com.torletro.mediacloud.model.MediaTags;
import com.torletro.mediacloud.model.MediaType;
import com.torletro.mediacloud.model.SyncStatus;
import com.torletro.mediacloud.model.UploadUrls;
import com.torletro.mediacloud.network.CloudHttp;
import com.torletro.mediacloud.network.CloudResponse;
import com.torletro.rpijcvir.powerdvd.PDA111031_02.R;
import com.torletro.spark.bridge.PriorityThreadFactory;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import lombok.SneakyThrows;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton client for the cloud service. Every call except init runs on a shared pool of three threads and
 * returns a Future whose get() yields the parsed result or throws the call's CloudException
 * wrapped in an ExecutionException.
 */
public class CloudClient implements CloudApi {
    static final String TAG = CloudClient.class.getSimpleName();
    /**
     * Created eagerly when the class loads; getInstance configures the static fields once and then
     * keeps returning this same object.
     */
    private static CloudClient INSTANCE = new CloudClient();
    /**
     * Identity values sent as init parameters; these literals are defaults until the first
     * getInstance call overwrites them.
     */
    static String clientVersion = "1.0";
    static String platform = "Android";
    static String buildNumber = "1.0";
    /**
     * Stays null until getInstance reads it from resources.
     */
    static String serialNumber = null;
    static CloudLocale locale = CloudLocale.EN_US;
    /**
     * Stays null until getInstance derives it from the device id.
     */
    static String deviceUuid = null;

    /**
     * Token from the last successful authorize, as reported by AccountInfo; null before that and
     * from the moment signOut runs.
     */
    String accessToken;
    /**
     * Up to three operations run at once; further submissions wait in the pool's queue.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(3
            , new PriorityThreadFactory("CLS-thread-pool"));
    /**
     * Pool threads block inside ensureInitialized on initFuture, so init runs on its own thread
     * and can never be stuck in the queue behind the very tasks that wait for it.
     */
    private ExecutorService initExecutor = Executors.newSingleThreadExecutor(
            new PriorityThreadFactory("CLS-init-thread"));

    /**
     * Private so INSTANCE stays the only object.
     */
    private CloudClient() {
    }

    /**
     * Synchronized so the configuration block runs once even under concurrent callers; ctx is
     * checked and used only on that first call, and later calls ignore it.
     */
    public static synchronized CloudApi getInstance(Context ctx) {
        if (!INSTANCE.initialized) {
            if (ctx == null) {
                throw new IllegalArgumentException("Mandatory argument missed: ctx");
            }

            // An empty version name falls back to the current buildNumber, which is the literal
            // "1.0" on the first pass.
            clientVersion = App.getVersionName();
            if (TextUtils.isEmpty(clientVersion)) {
                clientVersion = buildNumber;
            }

            // Keep only the part before the first space
            int index = clientVersion.indexOf(" ");
            // Example: "5.0.1234 Beta" becomes "5.0.1234"; a string with no space is kept as is.
            if (index >= 0) {
                clientVersion = clientVersion.substring(0, index);
            }

            // buildNumber keeps the full space-trimmed version before clientVersion is shortened
            // below.
            buildNumber = clientVersion;

            // Shorten down the version string
            int secondDot = clientVersion.indexOf(".", clientVersion.indexOf(".") + 1);
            // The search for the second dot starts one past the first; with no dot at all that
            // start is 0 and it finds nothing. Example: "5.0.1234" gives clientVersion "5.0" and
            // buildNumber "5.0.1234"; "5.0" and "5" have no second dot and stay whole.
            if (secondDot < 0) {
                clientVersion = buildNumber;
            } else {
                clientVersion = clientVersion.substring(0, secondDot);
            }

            serialNumber = App.getResString(R.string.CONFIG_SR_NUMBER);

            platform = App.getResString(R.string.CONFIG_VERSION_TYPE);

            // Locale.toString has the form "en_US"; when fromValue returns null the EN_US default
            // is kept.
            CloudLocale type = CloudLocale.fromValue(Locale.getDefault().toString());
            if (type != null) {
                locale = type;
            }

            // nameUUIDFromBytes builds a name-based (type 3) UUID, so the same device id always
            // yields the same UUID across runs; getBytes uses the platform default charset.
            deviceUuid = UUID.nameUUIDFromBytes(MediaUriUtil.getDeviceId(ctx).getBytes()).toString();

            // The development flag picks which resource holds the base URL; it is registered under
            // the name "init" before any init request is built.
            String cloudDomain = App.getResString(App.isDevelopment()?R.string.CLOUD_DEVELOPING_URL :R.string.CLOUD_PRODUCTION_URL);
            ApiMethod.setUrlForName("init", cloudDomain);

            // Set last, so an exception anywhere above, such as a null ctx, leaves the flag false
            // and the next call repeats the whole setup.
            INSTANCE.initialized = true;
        }
        return INSTANCE;
    }

    /**
     * Guarded by the class lock that getInstance holds.
     */
    private boolean initialized = false;

    /**
     * Non-null while init is pending or has succeeded; reset to null after a failure so the next
     * caller submits a fresh init instead of reusing the failed one.
     */
    Future initFuture = null;
    /**
     * Written only by ensureInitialized from the result of initFuture.
     */
    private boolean initSucceeded = false;

    /**
     * Synchronized on the instance and returns the existing future when there is one, so
     * concurrent callers share a single init request.
     */
    @Override
    public final synchronized Future startInit() {
        if (initFuture != null) {
            return initFuture;
        }
        initFuture = initExecutor.submit(new Callable() {
            @Override
            public final Object call() throws CloudException {
                com.torletro.mediacloud.network.HttpRequest request = com.torletro.mediacloud.network.HttpRequest.create(com.torletro.mediacloud.network.HttpMethod.GET
                        , ApiMethod.INIT.getUrl());
                // Sends the identity fields prepared by getInstance together with the fixed app
                // name and apiVersion.
                request.addParam("ap", "PowerDVD");
                request.addParam("version", clientVersion);
                request.addParam("versionType", platform);
                request.addParam("buildNumber", buildNumber);
                request.addParam("SR", serialNumber);
                request.addParam("locale", locale.localeCode);
                request.addParam("apiVersion", "1.0");
                request.addParam("UUID", deviceUuid);

                CloudResponse response = CloudHttp.execute(request);
                if (!response.isSuccess()) {
                    // Cleared before throwing so a later startInit submits a new request rather
                    // than handing back this failed future.
                    initFuture = null;
                    throw response.getError();
                }

                JSONObject json = response.getJson();
                // Each key of the response is a method name and its value that method's URL; a key
                // whose value getString rejects is logged and skipped so the remaining names are
                // still registered.
                for (final Iterator methodNames = json.keys(); methodNames.hasNext();) {
                    final String name = (String) methodNames.next();
                    try {
                        ApiMethod.setUrlForName(name, json.getString(name));
                    } catch (JSONException ge) {
                        Log.w(TAG, "Method of [" + name + "] doesn't have any mapping URL.");
                    }
                }
                // This true is what ensureInitialized stores in initSucceeded.
                return true;
            }
        });
        return initFuture;
    }

    /**
     * SneakyThrows lets this rethrow the checked cause without declaring it. The method shares the
     * instance lock with startInit, so while init is pending every pool thread waits here; once it
     * has succeeded, get() on the completed future returns at once.
     */
    @SneakyThrows
    final synchronized void ensureInitialized() {
        startInit();
        try {
            // Blocks until the init task finishes, on success yielding the true it returned.
            initSucceeded = (Boolean) initFuture.get();
            if (!initSucceeded) {
                initFuture = null;
            }
        } catch(Exception e) {
            initSucceeded = false;
            // Resetting here makes the next operation start a new init attempt.
            initFuture = null;
            Log.e(TAG, "init failed: " + e.getMessage());
            throw (Exception) e.getCause();
        }
    }

    /**
     * Sends the given token and returns AccountInfo; the per-account method URLs in the response's
     * "api" object are then registered the same way init registers its own.
     */
    @Override
    public final Future authorize(final String token) {
        Log.v(TAG, "authorize");
        return executor.submit(new Callable() {
            @Override
            public final Object call() throws CloudException, JSONException {
                ensureInitialized();
                com.torletro.mediacloud.network.HttpRequest request = com.torletro.mediacloud.network.HttpRequest.create(com.torletro.mediacloud.network.HttpMethod.POST
                        , ApiMethod.AUTHORIZE.getUrl());

                request.addParam("accessToken", token);
                request.addParam("locale", locale.localeCode);

                CloudResponse response = CloudHttp.execute(request);
                if (!response.isSuccess()) {
                    throw response.getError();
                }

                JSONObject json = response.getJson();
                // The stored token is the one AccountInfo reports, not the token passed in.
                AccountInfo accountInfo = new AccountInfo(json);
                accessToken = accountInfo.getAccessToken();

                // getJSONObject throws JSONException when "api" is absent, failing the Future
                // after accessToken has already been stored.
                JSONObject apiJson = json.getJSONObject("api");
                for (final Iterator methodNames = apiJson.keys(); methodNames.hasNext();) {
                    final String name = (String) methodNames.next();
                    try {
                        ApiMethod.setUrlForName(name, apiJson.getString(name));
                    } catch (JSONException ge) {
                        Log.w(TAG, "Method of [" + name + "] doesn't have any mapping URL.");
                    }
                }
                return accountInfo;
            }
        });
    }

    /**
     * Returns null on success; the server error is thrown otherwise.
     */
    @Override
    public final Future signOut() {
        Log.v(TAG, "signOut");
        return executor.submit(new Callable() {
            @Override
            public final Object call() throws CloudException {
                ensureInitialized();
                com.torletro.mediacloud.network.HttpRequest request = com.torletro.mediacloud.network.HttpRequest.create(com.torletro.mediacloud.network.HttpMethod.POST
                        , ApiMethod.SIGN_OUT.getUrl());

                // The token is read into the request first and the field is cleared before
                // sending, so later calls have no token even if this request fails.
                request.addParam("accessToken", accessToken);

                accessToken = null;

                CloudResponse response = CloudHttp.execute(request);
                if (!response.isSuccess()) {
                    throw response.getError();
                }
                return null;
            }
        });
    }

    /**
     * Posts the client's revision and returns the parsed SyncStatus.
     */
    @Override
    public final Future heartBeat(final int revision) {
        Log.v(TAG, "heartBeat");
        return executor.submit(new Callable() {
            @Override
            public final Object call() throws CloudException {
                ensureInitialized();
                com.torletro.mediacloud.network.HttpRequest request = com.torletro.mediacloud.network.HttpRequest.create(com.torletro.mediacloud.network.HttpMethod.POST
                        , ApiMethod.HEART_BEAT.getUrl());

                request.addParam("accessToken", accessToken);
                request.addParam("revision", String.valueOf(revision));

                CloudResponse response = CloudHttp.execute(request);
                if (!response.isSuccess()) {
                    throw response.getError();
                }
                return new SyncStatus(response.getJson());
            }
        });
    }

    /**
     * Returns the FileItem the server reports for the new folder.
     */
    @Override
    public final Future createFolder(final String path, final long clientModified) {
        Log.v(TAG, "createFolder");
        final MediaTags tags = null;
        final MediaType mediaType = null;
        return executor.submit(new Callable() {
            @Override
            public final Object call() throws CloudException {
                ensureInitialized();
                com.torletro.mediacloud.network.HttpRequest request = com.torletro.mediacloud.network.HttpRequest.create(com.torletro.mediacloud.network.HttpMethod.POST
                        , ApiMethod.CREATE_FOLDER.getUrl());

                request.addParam("accessToken", accessToken);
                request.addParam("path", path);
                // Milliseconds become whole seconds: 1700000000123 becomes 1700000000.
                request.addParam("clientModified", clientModified / 1000L);
                if(tags != null) {
                    request.addParam("tags", tags.toJsonString());
                } else {
                    request.addParam("tags", "{}");
                }
                if(mediaType != null) {
                    request.addParam("mediaType", mediaType.getValue());
                }

                CloudResponse response = CloudHttp.execute(request);
                if (!response.isSuccess()) {
                    throw response.getError();
                }
                return (Object) new FileItem(response.getJson());
            }
        });
    }

    /**
     * Fetches one page of changes as an ItemList, asking for a fixed 100 items per page.
     */
    @Override
    public final Future getChanges(final int revisionFrom, final int revisionTo, final int pageIndex) {
        Log.v(TAG, "changes");
        final int pageSize = 100;
        return executor.submit(new Callable() {
            @Override
            public final Object call() throws CloudException {
                ensureInitialized();
                com.torletro.mediacloud.network.HttpRequest request = com.torletro.mediacloud.network.HttpRequest.create(com.torletro.mediacloud.network.HttpMethod.POST
                        , ApiMethod.CHANGES.getUrl());

                request.addParam("accessToken", accessToken);
                // revisionFrom is always sent, as a string.
                request.addParam("revisionFrom", String.valueOf(revisionFrom));

                // revisionTo and pageIndex are sent only when positive, so passing 0 leaves them
                // out of the request.
                if (revisionTo > 0) request.addParam("revisionTo", revisionTo);
                if (pageSize > 0) request.addParam("pageSize", pageSize);
                if (pageIndex > 0) request.addParam("pageIndex", pageIndex);

                CloudResponse response = CloudHttp.execute(request);
                if (!response.isSuccess()) {
                    throw response.getError();
                }
                return new ItemList(response.getJson());
            }
        });
    }

    /**
     * Returns UploadUrls for a multipart upload; clientModified is in milliseconds and sent in
     * seconds.
     */
    @Override
    public final Future requestUpload(final String path, final long clientModified, final MediaType mediaType,
                                      final MediaTags tags, final int totalPartAmount, final long size) {
        Log.v(TAG, "getUploadRequest");
        return executor.submit(new Callable() {
            @Override
            public final Object call() throws CloudException {
                ensureInitialized();
                com.torletro.mediacloud.network.HttpRequest request = com.torletro.mediacloud.network.HttpRequest.create(com.torletro.mediacloud.network.HttpMethod.POST
                        , ApiMethod.UPLOAD_FILE.getUrl());

                request.addParam("accessToken", accessToken);
                request.addParam("path", path);
                request.addParam("clientModified", (clientModified / 1000L));
                // mediaType is dereferenced unconditionally, so null fails the task with a
                // NullPointerException delivered through the Future.
                request.addParam("mediaType", mediaType.getValue());

                // Without tags an empty JSON object is sent.
                if (tags != null) {
                    request.addParam("tags", tags.toJsonString());
                } else {
                    request.addParam("tags", "{}");
                }
                request.addParam("totalPartAmount", totalPartAmount);
                // A size of 0 or below is left out of the request.
                if(size > 0) request.addParam("size", size);

                CloudResponse response = CloudHttp.execute(request);
                if (!response.isSuccess()) {
                    throw response.getError();
                }
                return new UploadUrls(response.getJson());
            }
        });
    }

    /**
     * Posts to the given upload URL itself rather than an ApiMethod URL and returns the set of
     * part numbers the server already has.
     */
    @Override
    public final Future listUploadedParts(final String uploadUrl) {
        Log.v(TAG, "listUpload");
        return executor.submit(new Callable() {
            @Override
            public final Object call() throws CloudException, JSONException {
                ensureInitialized();
                com.torletro.mediacloud.network.HttpRequest request = com.torletro.mediacloud.network.HttpRequest.create(com.torletro.mediacloud.network.HttpMethod.POST
                        , uploadUrl);

                request.addParam("accessToken", accessToken);

                CloudResponse response = CloudHttp.execute(request);
                if (!response.isSuccess()) {
                    throw response.getError();
                }
                Set<Integer> parts = new HashSet<Integer>();
                JSONObject json = response.getJson();
                // Missing "parts" throws JSONException and fails the Future.
                JSONObject partObjs = json.getJSONObject("parts");
                for (Iterator keys = partObjs.keys(); keys.hasNext();) {
                    try {
                        // Each key is a part number: {"1":..,"3":..} yields {1, 3}; a non-numeric
                        // key is logged and skipped.
                        parts.add(Integer.parseInt((String) keys.next()));
                    } catch (Exception ge) {
                        Log.e(TAG, "Parse uploaded part number failed", ge);
                    }
                }
                return parts;
            }
        });
    }

    /**
     * Posts the expected part count to the upload URL and returns the resulting FileItem.
     */
    @Override
    public final Future completeUpload(final String uploadUrl, final int totalPartAmount) {
        Log.v(TAG, "completeUpload");
        return executor.submit(new Callable() {
            @Override
            public final Object call() throws CloudException {
                ensureInitialized();
                com.torletro.mediacloud.network.HttpRequest request = com.torletro.mediacloud.network.HttpRequest.create(com.torletro.mediacloud.network.HttpMethod.POST
                        , uploadUrl);

                request.addParam("accessToken", accessToken);
                request.addParam("totalPartAmount", totalPartAmount);

                CloudResponse response = CloudHttp.execute(request);
                if (!response.isSuccess()) {
                    throw response.getError();
                }
                return (Object) new FileItem(response.getJson());
            }
        });
    }

    /**
     * Returns true on success.
     */
    @Override
    public final Future abortUpload(final String uploadUrl) {
        Log.v(TAG, "abortUpload");
        return executor.submit(new Callable() {
            @Override
            public final Object call() throws CloudException {
                ensureInitialized();
                com.torletro.mediacloud.network.HttpRequest request = com.torletro.mediacloud.network.HttpRequest.create(com.torletro.mediacloud.network.HttpMethod.POST
                        , uploadUrl);

                request.addParam("accessToken", accessToken);
                CloudResponse response = CloudHttp.execute(request);
                if (!response.isSuccess()) {
                    throw response.getError();
                }
                return true;
            }
        });
    }

    /**
     * Makes two steps: it asks the service for DownloadInfo, then returns a GET request for its
     * download URL that is built but not executed here.
     */
    @Override
    public final Future getDownloadRequest(final String path) {
        Log.v(TAG, "getDownloadRequest");
        return executor.submit(new Callable() {
            @Override
            public final Object call() throws CloudException {
                ensureInitialized();
                com.torletro.mediacloud.network.HttpRequest request = com.torletro.mediacloud.network.HttpRequest.create(com.torletro.mediacloud.network.HttpMethod.POST
                        , ApiMethod.DOWNLOAD_FILE.getUrl());

                request.addParam("accessToken", accessToken);
                request.addParam("path", path);

                CloudResponse response = CloudHttp.execute(request);
                if (!response.isSuccess()) {
                    throw response.getError();
                }
                DownloadInfo downloadInfo = new DownloadInfo(response.getJson());

                return (Object) com.torletro.mediacloud.network.HttpRequest.create(com.torletro.mediacloud.network.HttpMethod.GET
                        , downloadInfo.getDownloadUrl());
            }
        });
    }

    /**
     * Each path is added under the same "path" name, so several paths become repeated values of
     * one parameter; a null or empty array sends only the token.
     */
    @Override
    public final Future getMetadata(final String[] paths) {
        Log.v(TAG, "metadata");
        return executor.submit(new Callable() {
            @Override
            public final Object call() throws CloudException {
                ensureInitialized();
                com.torletro.mediacloud.network.HttpRequest request = com.torletro.mediacloud.network.HttpRequest.create(com.torletro.mediacloud.network.HttpMethod.POST
                        , ApiMethod.METADATA.getUrl());

                request.addParam("accessToken", accessToken);
                if(paths != null && paths.length > 0) {
                    for (int i = 0; i < paths.length; i++) {
                        request.addParam("path", paths[i]);
                    }
                }
                int revision = 0;
                if (revision > 0) request.addParam("revision", revision);

                CloudResponse response = CloudHttp.execute(request);
                if (!response.isSuccess()) {
                    throw response.getError();
                }
                return new ItemList(response.getJson());
            }
        });
    }

    /**
     * Returns null on success and stamps the request with the current time in seconds as
     * clientModified.
     */
    @Override
    public final Future delete(final String path) {
        Log.v(TAG, "delete");
        boolean recursive = false;
        return executor.submit(new Callable() {
            @Override
            public final Object call() throws CloudException {
                ensureInitialized();
                com.torletro.mediacloud.network.HttpRequest request = com.torletro.mediacloud.network.HttpRequest.create(com.torletro.mediacloud.network.HttpMethod.POST
                        , ApiMethod.DELETE.getUrl());

                request.addParam("accessToken", accessToken);
                request.addParam("path", path);

                if (recursive) {
                    request.addParam("recursive", "true");
                }

                request.addParam("clientModified", (System.currentTimeMillis() / 1000L));

                CloudResponse response = CloudHttp.execute(request);
                if (!response.isSuccess()) {
                    throw response.getError();
                }
                return null;
            }
        });
    }
}
