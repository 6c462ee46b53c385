/*
 * Static helpers shared by the downloaders: choosing a public storage folder and a safe file name,
 * turning a cloud path into a download URL, scanning a finished file into the media store, and
 * deciding whether an exception may be retried. requestDownloadUrl and scanMediaFile both block
 * the calling thread until an asynchronous callback fires, using that thread as the monitor and an
 * AtomicBoolean so no wait begins after the callback has already run. MediaDownloader calls
 * requestDownloadUrl and, when it throws, isRetriableException.
 */
package com.torletro.spark.download;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.torletro.ads.MediaUriUtil;
import com.torletro.callback.AsyncCallback;
import com.torletro.mediacloud.CloudException;
import com.torletro.mediacloud.CloudManager;
import com.torletro.mediacloud.ErrorCode;

import java.io.File;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ConnectTimeoutException;

public class DownloadUtils {

    static final String TAG = DownloadUtils.class.getSimpleName();

    /**
     * Extensions that buildFileName saves as m4a for music; they are compared in lowercase.
     */
    private static final ArrayList<String> musicExtensions = new ArrayList<String>();

    static {
        musicExtensions.add("mka");
        musicExtensions.add("mp2");
        musicExtensions.add("mpa");
        musicExtensions.add("wav");
        musicExtensions.add("wma");
    }

    /**
     * MUSIC, VIDEO and IMAGE map to the matching public directory; any other type falls back to
     * the public Downloads directory.
     */
    static File getStorageDir(DownloadType downloadType) {
        File storageDir = null;
        switch (downloadType) {
            case MUSIC:
                storageDir = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_MUSIC);
                break;
            case VIDEO:
                storageDir = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_MOVIES);
                break;
            case IMAGE:
                storageDir = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES);
                break;
            default:
                storageDir = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS);
        }
        return storageDir;
    }

    /**
     * The extension first passes through MediaUriUtil.getExtension; if that gives "WAV" for a
     * MUSIC download, lowercasing to "wav" matches the list and the name becomes the safe title
     * plus ".m4a", while a VIDEO download with "wav" keeps ".wav".
     */
    static String buildFileName(DownloadType downloadType, String fileTitle, String ext) {
        ext = MediaUriUtil.getExtension(ext);
        String saveExt = ext;
        if (downloadType == DownloadType.MUSIC && musicExtensions.contains(ext.toLowerCase(Locale.US))) {
            // Force saving ext to "m4a" for all listed music extensions.
            saveExt = "m4a";
        }
        return MediaUriUtil.toSafeName(fileTitle) + "." + saveExt;
    }

    /**
     * Null paths, missing files, hidden names starting with a dot and directories return at once
     * without scanning.
     */
    static void scanMediaFile(Context context, String scaningFilePath) {
        if (scaningFilePath == null) {
            return;
        }

        // Scan File
        final File toBeScanedFile = new File(scaningFilePath);
        if (!toBeScanedFile.exists() || toBeScanedFile.getName().startsWith(".") || toBeScanedFile.isDirectory()) {
            return;
        }

        // The caller's own Thread object is the monitor, and the flag is read under that lock, so
        // a scan that completes before wait() is reached does not leave the caller waiting.
        final Thread thread = Thread.currentThread();
        final AtomicBoolean waiting = new AtomicBoolean(true);
        String[] filePaths = new String[]{scaningFilePath};

        try {
            // A null MIME type array lets the scanner infer each file's type itself.
            MediaScannerConnection.scanFile(
                    context,
                    filePaths,
                    null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public final void onScanCompleted(String path, Uri uri) {
                            Log.v(TAG, " > scanned File: " + path);
                            Log.v(TAG, " > scanned Uri:  " + uri);
                            synchronized (thread) {
                                waiting.set(false);
                                thread.notify();
                            }
                        }
                    });
            synchronized (thread) {
                if (waiting.get()) {
                    thread.wait();
                }
            }
        } catch (Exception e) {
            // Any exception here, including an interrupt during wait(), is logged and swallowed
            // rather than passed to the caller.
            Log.e(TAG, "scanMediaFile failed", e);
        }
    }

    /**
     * Blocks until CloudManager answers: a success returns the URL, an error callback's
     * CloudException is rethrown, and if neither was set the method logs and returns null.
     */
    static String requestDownloadUrl(Context context, String filePath) throws Exception {

        final Thread thread = Thread.currentThread();
        final AtomicBoolean waiting = new AtomicBoolean(true);

        final AtomicReference<String> url = new AtomicReference<String>();
        final AtomicReference<CloudException> error = new AtomicReference<CloudException>();
        final CloudManager cloudManager = CloudManager.getInstance(context);
        try {
            cloudManager.getDownloadUrl(filePath, new AsyncCallback() {
                private void signalDone() {
                    // Release runs on both the success and the error path, before the waiting
                    // caller is woken.
                    cloudManager.release();
                    synchronized (thread) {
                        waiting.set(false);
                        thread.notify();
                    }
                }

                @Override
                public final void onSuccess(Object arguments) {
                    // The success payload is taken as a String and the error payload as a
                    // CloudException.
                    url.set((String) arguments);
                    signalDone();
                }

                @Override
                public final void onError(Object arguments) {
                    error.set((CloudException) arguments);
                    signalDone();
                }
            });

            synchronized (thread) {
                if (waiting.get()) {
                    thread.wait();
                }
            }

            String result = url.get();
            if (result == null) {
                CloudException e = error.get();
                if (e != null) {
                    throw e;
                } else {
                    Log.d(TAG, "requestCLDriveDownloadRequest but nothing returned. It should not go here!");
                }
            }
            return result;

        } catch (Exception e) {
            // The exception is logged and rethrown unchanged, so callers receive the original
            // CloudException.
            Log.e(TAG, "requestCLDriveDownloadRequest failed: " + e.getMessage());
            throw e;
        }
    }

    /**
     * CloudException codes are decided first: host, connection and socket timeout and temporarily
     * unavailable service are retriable, INVALID_ACCESS_TOKEN is not, and any other code falls
     * through to the type checks below.
     */
    protected static boolean isRetriableException(final Exception exception) {
        if (exception instanceof CloudException) {
            ErrorCode errorType = ((CloudException) exception).errorCode;
            switch (errorType) {
                case UNKNOWN_HOST:
                case CONNECTION_TIME_OUT:
                case SOCKET_TIME_OUT:
                case SERVICE_TEMPORARILY_UNAVAILABLE:
                    return true;
                case INVALID_ACCESS_TOKEN:
                    return false;
                default:
                    break;
            }
        }
        // Unknown host, connect timeout, socket timeout and SSL errors count as retriable;
        // anything else is logged and treated as permanent.
        if (exception instanceof java.net.UnknownHostException)
            return true;
        else if (exception instanceof ConnectTimeoutException)
            return true;
        else if (exception instanceof SocketTimeoutException)
            return true;
        else if (exception instanceof SSLException)
            return true;
        else {
            Log.i(TAG, "isRetriableException with unexpected exception: ", exception);
            // Unexpected exception code
            return false;
        }
    }
}
