/*
 * Wraps the callback-based CloudManager upload calls in blocking static helpers, and prepares the
 * tags and thumbnail that go with an uploaded media file. Each of the four remote helpers starts a
 * request and parks the calling thread, using that Thread object as its monitor. The callback's
 * finish() wakes it after releasing the CloudManager and clearing a started flag, and the result
 * or CloudException comes back through atomic holders. Because the caller blocks, the callback
 * must be delivered on another thread or before the request call returns. getMediaType classifies
 * a file by MIME prefix, buildMediaInfo and createThumbnail branch on that type, and
 * isRetriableException sorts upload failures into those worth retrying.
 */
package com.torletro.spark.upload;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.torletro.ads.BitmapUtil;
import com.torletro.ads.MediaUriUtil;
import com.torletro.callback.AsyncCallback;
import com.torletro.media.MediaStoreHelper;
import com.torletro.mediacloud.CloudException;
import com.torletro.mediacloud.CloudManager;
import com.torletro.mediacloud.CloudSessionStore;
import com.torletro.mediacloud.model.MediaTags;
import com.torletro.mediacloud.model.MediaType;
import com.torletro.mediacloud.model.UploadUrls;
import com.torletro.spark.cache.ThumbnailManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * Holds only static helpers and no state of its own. Each remote call creates its own monitor,
 * flag and result holders, so concurrent calls share nothing here beyond what
 * CloudManager.getInstance returns.
 */
public class CLDriveUploadHelper {
    private static final String TAG = CLDriveUploadHelper.class.getSimpleName();

    /**
     * Asks the service for the upload URLs of a file of fileSize bytes split into partCount parts,
     * and blocks until the callback answers. Returns the UploadUrls, throws the CloudException
     * from onError, or returns null if neither arrived.
     */
    protected static UploadUrls requestUpload(Context context, final String sessionGuid,
                                              final long bShare, final MediaType type,
                                              final MediaTags mediaTags, int partCount,
                                              long fileSize)
            throws Exception {
        // The current Thread object is the lock and wait target, which lets the callback, possibly
        // on another thread, notify exactly this caller.
        final Thread thread = Thread.currentThread();
        // Starts true and is cleared by finish(). Checking it before waiting means a callback that
        // already fired, even synchronously inside getUploadRequest, does not leave the caller
        // waiting.
        final AtomicBoolean started = new AtomicBoolean(true);

        final AtomicReference<UploadUrls> result = new AtomicReference<>();
        final AtomicReference<CloudException> error = new AtomicReference<>();

        final CloudManager client = CloudManager.getInstance(context);

        try {
            client.getUploadRequest(sessionGuid, bShare, type, mediaTags,
                    partCount, fileSize, new AsyncCallback() {
                        private void finish() {
                            // The client is released before the notify, so it has been handed back
                            // on both the success and the error path by the time the caller
                            // resumes.
                            client.release();

                            synchronized (thread) {
                                // The flag is cleared while holding the same lock the caller
                                // checks it under. The caller either sees false and skips waiting,
                                // or is already waiting and receives this notify, so no wakeup is
                                // lost between the check and the wait.
                                started.set(false);
                                thread.notify();
                            }
                        }

                        @Override
                        public final void onError(final Object response) {
                            final CloudException cex = (CloudException) response;
                            error.set(cex);
                            finish();
                        }

                        @Override
                        public final void onResult(final Object response) {
                            final UploadUrls ret = (UploadUrls) response;
                            result.set(ret);
                            finish();
                        }
                    });

            // Block until the callback signals completion
            synchronized (thread) {
                // wait() gives up the monitor on thread so finish() can enter its synchronized
                // block. An interrupt surfaces as InterruptedException, which the catch below logs
                // and rethrows.
                if (started.get()) thread.wait();
            }

            UploadUrls uploadUrls = result.get();
            // A null result with no stored error returns null instead of throwing, so callers must
            // be ready for null.
            if (uploadUrls == null) {
                CloudException cex = error.get();
                if (cex != null)
                    throw cex;
                Log.d(TAG, "requestCLDriveUploadRequest but nothing returned. It should not go here!");
            }
            return uploadUrls;
        } catch (Exception ex) {
            // Every failure, including the CloudException thrown just above, is logged once here
            // and passed on unchanged.
            Log.e(TAG, "requestCLDriveUploadRequest failed: " + ex.getMessage());
            throw ex;
        }
    }

    /**
     * Same blocking pattern as requestUpload, returning the raw Set the service reports for the
     * session. The element type is not fixed by this code, and null comes back if the callback
     * delivered neither a set nor an error.
     */
    protected static Set listUploads(Context context, final String sessionGuid) throws Exception {
        final Thread thread = Thread.currentThread();
        final AtomicBoolean started = new AtomicBoolean(true);

        final AtomicReference<Set> result = new AtomicReference<>();
        final AtomicReference<CloudException> error = new AtomicReference<>();

        final CloudManager client = CloudManager.getInstance(context);

        try {
            client.listUpload(sessionGuid,
                    new AsyncCallback() {
                        private void finish() {
                            client.release();

                            synchronized (thread) {
                                started.set(false);
                                thread.notify();
                            }
                        }

                        @Override
                        public final void onError(final Object response) {
                            final CloudException cex = (CloudException) response;
                            error.set(cex);
                            finish();
                        }

                        @Override
                        public final void onResult(final Object response) {
                            final Set ret = (Set) response;
                            result.set(ret);
                            finish();
                        }
                    });

            // Block until the callback signals completion
            synchronized (thread) {
                if (started.get()) thread.wait();
            }

            Set uploadIds = result.get();
            if (uploadIds == null) {
                CloudException cex = error.get();
                if (cex != null)
                    throw cex;
                Log.d(TAG, "listCLDriveUploadRequest but nothing returned. It should not go here!");
            }
            return uploadIds;
        } catch (Exception ex) {
            Log.e(TAG, "listCLDriveUploadRequest failed: " + ex.getMessage());
            throw ex;
        }
    }

    /**
     * Blocks like requestUpload and returns the service's Boolean verdict on finishing the
     * multipart upload with partCount parts. A CloudException from onError is thrown, while a
     * plain false from onResult is logged and returned. False alone therefore does not say whether
     * the service refused or nothing came back.
     */
    protected static boolean completeUpload(Context context, final String uploadId,
                                            final int partCount)
            throws Exception {
        final Thread thread = Thread.currentThread();
        final AtomicBoolean started = new AtomicBoolean(true);

        final AtomicBoolean completed = new AtomicBoolean(false);
        final AtomicReference<CloudException> error = new AtomicReference<>();

        final CloudManager client = CloudManager.getInstance(context);

        try {
            client.completeUpload(uploadId, partCount, new AsyncCallback() {

                        private void finish() {
                            client.release();

                            synchronized (thread) {
                                started.set(false);
                                thread.notify();
                            }
                        }

                        @Override
                        public final void onError(final Object response) {
                            final CloudException cex = (CloudException) response;
                            error.set(cex);
                            finish();
                        }

                        @Override
                        public final void onResult(final Object response) {
                            final Boolean results = (Boolean) response;
                            completed.set(results);
                            finish();
                        }
                    });

            // Block until the callback signals completion
            synchronized (thread) {
                if (started.get()) thread.wait();
            }
            // completed stays false both on error and on a false result, which is why the error
            // holder is consulted before deciding to throw.
            boolean isCompleted = completed.get();
            if (!isCompleted) {
                CloudException cex = error.get();
                if (cex != null)
                    throw cex;
                Log.d(TAG, "completeCLDriveUploadRequest but nothing returned. It should not go here!");
            }
            return isCompleted;
        } catch (Exception ex) {
            Log.e(TAG, "completeCLDriveUploadRequest failed: " + ex.getMessage());
            throw ex;
        }
    }

    /**
     * Best-effort variant: onError records nothing and every exception, including an interrupted
     * wait, is logged and swallowed. The result is true only when the service confirmed the abort,
     * false otherwise.
     */
    protected static boolean abortUpload(Context context, final String uploadId) {
        final Thread thread = Thread.currentThread();
        final AtomicBoolean started = new AtomicBoolean(true);

        final AtomicBoolean completed = new AtomicBoolean(false);

        final CloudManager client = CloudManager.getInstance(context);

        try {
            client.abortUrl(uploadId, new AsyncCallback() {

                        private void finish() {
                            client.release();

                            synchronized (thread) {
                                started.set(false);
                                thread.notify();
                            }
                        }

                        @Override
                        public final void onError(final Object response) {
                            // The error payload is dropped; completed stays false, so the method
                            // returns false.
                            finish();
                        }

                        @Override
                        public final void onResult(final Object response) {
                            final Boolean results = (Boolean) response;
                            completed.set(results);
                            finish();
                        }
                    });

            // Block until the callback signals completion
            synchronized (thread) {
                if (started.get()) thread.wait();
            }
            return completed.get();
        } catch (Exception ex) {
            Log.e(TAG, "abortCLDriveUploadRequest failed", ex);
        }
        return false;
    }

    /**
     * True only when CloudSessionStore holds a non-null entry for the session guid. Any exception
     * from the lookup is reported as unavailable rather than thrown.
     */
    protected static boolean isAvailable(Context context, String sessionGuid) {
        try {
            return CloudSessionStore.get(context, sessionGuid, true) != null;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Maps the MIME type from MediaUriUtil to a MediaType by its top-level prefix, e.g.
     * "video/mp4" gives Video and "application/pdf" gives Undefined. A null or empty MIME type
     * also yields Undefined, which buildMediaInfo rejects.
     */
    protected static MediaType getMediaType(Context context, File mediaFile) {
        String mimeType = MediaUriUtil.getMimeType(context, mediaFile);
        MediaType mediaType;
        if (TextUtils.isEmpty(mimeType)) {
            mediaType = MediaType.Undefined;
        } else if (mimeType.startsWith("image/")) {
            mediaType = MediaType.Photo;
        } else if (mimeType.startsWith("video/")) {
            mediaType = MediaType.Video;
        } else if (mimeType.startsWith("audio/")) {
            mediaType = MediaType.Music;
        } else {
            mediaType = MediaType.Undefined;
        }
        return mediaType;
    }

    /**
     * Builds upload tags from the MediaStore row whose DATA column equals the file path. Name and
     * absolute path are always set; date taken, resolution, orientation and duration only when
     * that row exists. Only Photo and Video are supported, and any other type throws
     * UnsupportedOperationException.
     */
    protected static MediaTags buildMediaInfo(Context context, File mediaFile) {
        final MediaType mediaType = getMediaType(context, mediaFile);
        MediaTags mediaInfo;
        switch (mediaType) {
            case Photo:
                // From Jelly Bean on, width and height come from the MediaStore row. On older
                // releases only date and orientation are queried, and the size is read from the
                // image file header.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    mediaInfo = MediaTags.empty();
                    mediaInfo.setName(mediaFile.getName());
                    mediaInfo.setFilePath(mediaFile.getAbsolutePath());

                    String[] selectColumn = new String[] {
                            MediaStore.Images.Media.DATE_TAKEN,
                            MediaStore.Images.Media.WIDTH,
                            MediaStore.Images.Media.HEIGHT,
                            MediaStore.Images.Media.ORIENTATION};

                    // Parameterized match on the stored file path, so the path string needs no
                    // escaping.
                    String strWhere = MediaStore.Images.Media.DATA + "=? ";

                    Cursor c = context.getContentResolver().query(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            selectColumn, strWhere, new String[]{mediaFile.getPath()}, null);

                    if (null != c) {
                        int nIndex_Date_Taken = c
                                .getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
                        int nIndex_Width = c.getColumnIndex(MediaStore.Images.Media.WIDTH);
                        int nIndex_Height = c.getColumnIndex(MediaStore.Images.Media.HEIGHT);
                        int nIndex_Orientation = c
                                .getColumnIndex(MediaStore.Images.Media.ORIENTATION);

                        // With no matching row, the tags keep only name and path; the cursor is
                        // still closed below.
                        if (c.moveToFirst()) {
                            mediaInfo.setTakenDate(c.getLong(nIndex_Date_Taken));
                            mediaInfo.setResolutionX(c.getInt(nIndex_Width));
                            mediaInfo.setResolutionY(c.getInt(nIndex_Height));

                            int nOrientation = c.getInt(nIndex_Orientation);

                            // The raw orientation value from MediaStore is converted by
                            // MediaUriUtil before it is stored.
                            mediaInfo.setOrientation(MediaUriUtil.convertOrientation(nOrientation));
                        }
                        c.close();
                    }
                }
                else {
                    mediaInfo = MediaTags.empty();
                    mediaInfo.setName(mediaFile.getName());
                    mediaInfo.setFilePath(mediaFile.getAbsolutePath());

                    String[] selectColumn = new String[] {
                            MediaStore.Images.Media.DATE_TAKEN,
                            MediaStore.Images.Media.ORIENTATION};

                    String strWhere = MediaStore.Images.Media.DATA + "=? ";

                    Cursor c = context.getContentResolver().query(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            selectColumn, strWhere, new String[]{mediaFile.getPath()}, null);

                    if (null != c) {
                        int nIndex_Date_Taken = c
                                .getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
                        int nIndex_Orientation = c
                                .getColumnIndex(MediaStore.Images.Media.ORIENTATION);

                        BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
                        // inJustDecodeBounds reads only the header to fill outWidth and outHeight
                        // without allocating pixels. BitmapFactory leaves them at -1 when the file
                        // cannot be decoded.
                        bmpFactoryOptions.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(mediaFile.getPath(), bmpFactoryOptions);
                        int nWidth = bmpFactoryOptions.outWidth;
                        int nHeight = bmpFactoryOptions.outHeight;

                        // The header sizes are applied only when a MediaStore row exists, though
                        // they were read regardless.
                        if (c.moveToFirst()) {
                            mediaInfo.setTakenDate(c.getLong(nIndex_Date_Taken));
                            mediaInfo.setResolutionX(nWidth);
                            mediaInfo.setResolutionY(nHeight);

                            int nOrientation = c.getInt(nIndex_Orientation);

                            mediaInfo.setOrientation(MediaUriUtil.convertOrientation(nOrientation));
                        }
                        c.close();
                    }
                }
                break;

            case Video:
                mediaInfo = MediaTags.empty();
                mediaInfo.setName(mediaFile.getName());
                mediaInfo.setFilePath(mediaFile.getAbsolutePath());

                String[] selectColumn = new String[] { MediaStore.Video.Media.DATE_TAKEN,
                        MediaStore.Video.Media.DURATION,
                        MediaStore.Video.Media.RESOLUTION };
                String strWhere = MediaStore.Video.Media.DATA + "=? ";

                Cursor c = context.getContentResolver().query(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        selectColumn, strWhere, new String[]{mediaFile.getPath()}, null);
                // get from media DB

                if (null != c) {
                    // getColumnIndexOrThrow raises IllegalArgumentException if a requested column
                    // is absent, unlike the getColumnIndex calls in the photo branches.
                    int nIndex_TakenTime = c
                            .getColumnIndexOrThrow(MediaStore.Video.Media.DATE_TAKEN);
                    int nIndex_Duration = c
                            .getColumnIndexOrThrow(MediaStore.Video.Media.DURATION);
                    int nIndex_Resolution = c.getColumnIndexOrThrow(MediaStore.Video.Media.RESOLUTION);

                    if (c.moveToFirst()) {
                        mediaInfo.setTakenDate(c.getLong(nIndex_TakenTime));
                        mediaInfo.setDuration(c.getLong(nIndex_Duration));

                        String strResolution = c.getString(nIndex_Resolution);
                        // Splits the RESOLUTION string at its last 'x': "1920x1080" has 'x' at
                        // index 4, giving X=1920 and Y=1080. A null string, no 'x', or 'x' at
                        // index 0 skips the size. A non-numeric part makes parseInt throw
                        // NumberFormatException out of this method.
                        int nIndex_X = strResolution != null ? strResolution.lastIndexOf('x') : -1;
                        if (nIndex_X > 0) {
                            int nRes_X = Integer.parseInt(strResolution.substring(0, nIndex_X));
                            int nRes_Y = Integer.parseInt(strResolution.substring(nIndex_X + 1));
                            // Both sides must be positive, so "0x720" leaves the resolution unset.
                            if (Math.min(nRes_X, nRes_Y) > 0) {
                                mediaInfo.setResolutionX(nRes_X);
                                mediaInfo.setResolutionY(nRes_Y);
                            }
                        }
                    }
                    c.close();
                }
                break;

            default:
                throw new UnsupportedOperationException(
                        "Unsupport mediaType for uploading: " + mediaType);
        }
        return mediaInfo;
    }

    /**
     * Builds minimal tags for a photo from the file alone, without MediaStore. refPath is copied
     * only when non-empty, and width and height come from a bounds-only header decode, so they are
     * -1 for an undecodable file. Name, path and date are left unset.
     */
    protected static MediaTags buildPhotoInfo(File mediaFile, String refPath) {
        MediaTags mediaInfo = MediaTags.empty();
        if (!TextUtils.isEmpty(refPath)) {
            mediaInfo.setRefPath(refPath);
        }

        BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
        bmpFactoryOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(mediaFile.getPath(), bmpFactoryOptions);
        int nWidth = bmpFactoryOptions.outWidth;
        int nHeight = bmpFactoryOptions.outHeight;

        mediaInfo.setResolutionX(nWidth);
        mediaInfo.setResolutionY(nHeight);

        return mediaInfo;
    }

    /**
     * Writes a JPEG thumbnail of mediaFile into thumbnailFile and returns thumbnailFile whether or
     * not anything was written. Types other than Photo and Video, or a failed decode, leave the
     * file absent or as it was.
     */
    protected static File createThumbnail(Context context, File thumbnailFile, File mediaFile) {
        MediaType mediaType = getMediaType(context, mediaFile);
        int videoId = MediaStoreHelper.getMediaId(context, mediaType, mediaFile.getPath());
        // A negative id means the media store has no entry; fall back to the file itself
        Bitmap bmp = null;
        String fakeUri = null;
        if (videoId < 0) {
            fakeUri = null;
        } else {
            // ThumbnailManager is initialized before each lookup. Its result is used as a file
            // path to a cached thumbnail; null sends control to the direct decode below. Videos
            // request kind 2, everything else MICRO_KIND.
            ThumbnailManager.init(context);
            fakeUri = ThumbnailManager.getThumbnail(context.getContentResolver(),
                    videoId,
                    mediaFile.getPath(),
                    mediaType == MediaType.Video ? 2 :
                            MediaStore.Images.Thumbnails.MICRO_KIND);
        }

        if (fakeUri != null) {
            // Both this branch and the photo fallback ask BitmapUtil for a thumbnail with size
            // 256, the same bound applied to videos below.
            bmp = BitmapUtil.createFileThumbnail(fakeUri, 256);
        } else {
            String path = mediaFile.getPath();
            // Create thumbnail if it's not specified
            final int thumbSize = 256;
            // Without a cached thumbnail, photos are decoded straight from the file and videos get
            // a frame from ThumbnailUtils. Other types leave bmp null, so nothing is written.
            if (MediaType.Photo == mediaType) {
                bmp = BitmapUtil.createFileThumbnail(path, thumbSize);
            } else if (MediaType.Video == mediaType) {
                bmp = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
                if (bmp != null) {
                    int width = bmp.getWidth();
                    int height = bmp.getHeight();

                    // Scales so the longer side becomes 256 and keeps the aspect ratio: a 512x384
                    // frame gives scale 0.5 and a 256x192 thumbnail. Frames already within 256 are
                    // kept as they are.
                    int max = Math.max(width, height);
                    if (max > thumbSize) {
                        float scale = thumbSize / (float) max;
                        // OPTIONS_RECYCLE_INPUT frees the original frame, so only the scaled
                        // bitmap remains to be recycled after writing.
                        bmp = ThumbnailUtils.extractThumbnail(bmp,
                                Math.round(width * scale),
                                Math.round(height * scale),
                                ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                    }
                }
            }
        }
        if (bmp != null) {
            try {
                // Parent folders are created first so the stream can open a file in a
                // not-yet-existing directory. A folder that still cannot be created shows up as
                // FileNotFoundException, which is logged below.
                thumbnailFile.getParentFile().mkdirs();
                FileOutputStream outStream = new FileOutputStream(thumbnailFile);
                // JPEG at quality 85. The bitmap is recycled only after the stream has closed
                // without error.
                bmp.compress(Bitmap.CompressFormat.JPEG, 85, outStream);
                outStream.close();
                bmp.recycle();
            } catch (FileNotFoundException e) {
                Log.w(TAG, "Cannot compress Bitmap to thumbnail file");
            } catch (IOException e) {
                Log.w(TAG, "Cannot close output stream");
            }
        }
        return thumbnailFile;
    }

    /**
     * Decides whether an upload failure is worth retrying. The CloudException codes listed first
     * get a fixed answer. Any other CloudException code, and every other exception, is judged by
     * its Java type below.
     */
    protected static boolean isRetriableException(Exception e) {
        boolean retry;
        if (e instanceof CloudException) {
            CloudException ex = (CloudException)e;
            switch (ex.errorCode) {
                case UPLOAD_FAIL_TOTAL_PART_NOT_MATCH:
                case UPLOAD_FAIL_PART_MISSED:
                case SERVICE_TEMPORARILY_UNAVAILABLE:
                case SOCKET_TIME_OUT:
                case CONNECTION_TIME_OUT:
                case UNKNOWN_HOST:
                    return true;
                case INVALID_ACCESS_TOKEN:
                case STORAGE_EXCEEDED:
                case UPLOAD_FAIL_ID_EXPIRED:
                case UPLOAD_FAIL_LICENSE_EXPIRED:
                case UPLOAD_FAIL_STORAGE:
                    return false;
                default:
                    // Other error codes are judged like any other exception below
                    break;
            }
        }
        // && binds tighter than ||, so the message test applies only to the IOException term. An
        // IOException whose message is exactly "unexpected end of stream" is retried. Any other
        // IOException that is not one of the host, timeout, socket or SSL types is not retried.
        if (e instanceof UnknownHostException ||
                e instanceof ConnectTimeoutException ||
                e instanceof SocketException ||
                e instanceof SocketTimeoutException ||
                e instanceof SSLException ||
                e instanceof IOException && "unexpected end of stream".equals(e.getMessage())
                ) {
            retry = true;
        } else {
            retry = false;
            // Everything judged non-retriable by type is logged here with its stack trace at info
            // level. The fixed CloudException answers above return without logging.
            Log.i(TAG, "isRetriableException with unexpected exception: ", e);
        }
        return retry;
    }
}
