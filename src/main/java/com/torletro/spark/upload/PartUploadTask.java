/*
 * Uploads one byte range of a file with an HTTP PUT, computing its MD5 while streaming and
 * comparing it with the quote-stripped ETag from a 200 response. Each run opens the file again,
 * skips to the part's offset and writes at most partSize bytes in 256 KiB reads, reporting every
 * chunk to the listener and taking all of it back if the attempt fails. An MD5 mismatch gets one
 * more attempt; then the listener is told of completion, or of a PartResult error, after the part
 * number has been put back into the owning task's pending set unless the part was cancelled. The
 * part always removes itself from the owner's running set, which frees a slot for further parts.
 */
package com.torletro.spark.upload;

import android.text.TextUtils;
import android.util.Log;

import com.torletro.ads.MediaUriUtil;
import com.torletro.callback.DownloadListener;
import com.torletro.spark.bridge.ByteCounter;
import com.torletro.spark.bridge.CancellableTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Uploads one part of a file with an HTTP PUT request and checks its MD5 against the server's ETag.
 */
class PartUploadTask
        extends CancellableTask
        implements PartTask, Comparable
{

    private final String TAG = PartUploadTask.class.getSimpleName();

    /**
     * Owning upload; this part writes to its pendingParts and runningParts sets.
     */
    final FileUploadTask task;
    private final int partNumber;
    private final String uploadUrl;
    private UploadMode mode = null;
    private final long offset;
    private final long partSize;
    private final File partFile;
    private final DownloadListener listener;
    /**
     * Its start is set to partSize; each chunk written is recorded on it and sent to the listener.
     */
    private final ByteCounter progress = new ByteCounter();
    private long threadId;

    @Override public int compareTo(Object another) {
        PartUploadTask task = (PartUploadTask) another;
        // Ordered by URL, so two parts with equal URLs would count as one entry in the owner's
        // running set.
        return uploadUrl.compareTo(task.uploadUrl);
    }

    PartUploadTask(FileUploadTask task, int partNumber, String uploadUrl, File partFile,
            long offset, long partSize, DownloadListener listener) {
        super();
        this.task = task;
        this.partNumber = partNumber;
        this.uploadUrl = uploadUrl;
        this.partFile = partFile;
        this.offset = offset;
        this.partSize = partSize;
        this.listener = listener;
        progress.start = partSize;
    }

    private void uploadPart(InputStream istream) throws IOException, NoSuchAlgorithmException {
        HttpURLConnection connection = null;
        OutputStream stream = null;
        long total = 0;

        try {
            Log.v(TAG, "TID[" + threadId + "] uploadPart");

            final URL url = new URL(uploadUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("PUT");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "");
            // The body must be exactly partSize bytes; the int cast holds for parts of up to 15
            // MiB.
            connection.setFixedLengthStreamingMode((int) partSize);
            connection.setRequestProperty("Connection", "close");

            Log.v(TAG, "TID[" + threadId + "] > " + uploadUrl);

            connection.connect();

            Log.v(TAG, "TID[" + threadId + "] > connect successfully");

            stream = connection.getOutputStream();

            if (offset > 0) {
                Log.i(TAG, "TID[" + threadId + "] > skip to position: " + offset);
                // The stream is new for each attempt, so skipping from its start reaches the
                // part's first byte.
                istream.skip(offset);
            }

            MessageDigest digest = MessageDigest.getInstance("MD5");
            int read = 256 * 1024;
            byte[] bytes = new byte[read];

            while (!cancelled.get()) {
                // Read byte from input stream

                if (total >= partSize) {
                    // get enough bytes
                    Log.v(TAG, "TID[" + threadId + "] > reach the end of this uploading fragment");
                    break;
                }

                int count = istream.read(bytes);

                if (count < 0) {
                    // reach to the end of file
                    Log.v(TAG, "TID[" + threadId + "] > to the end of file");
                    break;
                }

                // Cuts the final chunk so nothing past the part boundary is sent: with 10400000
                // bytes sent of a 10485760-byte part, a 262144-byte read is cut to 85760.
                if ((count + total) > partSize) {

                    Log.v(TAG, "TID[" + threadId + "] > adjust read size from " + count + " to " + (partSize - total));

                    count = (int) (partSize - total);
                }

                // Write byte to output stream
                stream.write(bytes, 0, count);
                // The digest covers exactly the bytes written to the request.
                digest.update(bytes, 0, count);
                total += count;

                // onProgress
                progress.recordChunk(count);
                listener.notifyProgress(progress);
            }
            Log.v(TAG, "TID[" + threadId + "] > total: " + total);

            stream.flush();
            stream.close();

            // Both sides are upper-cased, so the comparison ignores hex letter case.
            String localMD5 = MediaUriUtil.toHexString(digest.digest()).toUpperCase(Locale.US);
            Log.v(TAG, "TID[" + threadId + "] > local MD5:  " + localMD5);

            String tag = null;
            int code = connection.getResponseCode();
            // Any status other than 200 leaves tag null, so the check below throws.
            if (code == HttpURLConnection.HTTP_OK) { // 200 OK

                String eTag = connection.getHeaderField("ETag");
                if (!TextUtils.isEmpty(eTag) && eTag.length() > 2) {
                    // strip the quotes around the ETag
                    tag = eTag.substring(1, eTag.length() - 1).toUpperCase(Locale.US);
                    Log.i(TAG, "TID[" + threadId + "] > server MD5: " + tag);
                }
            }

            // TextUtils.equals treats a null tag as unequal to the computed hash.
            if (!TextUtils.equals(localMD5, tag)) {
                throw new IllegalStateException("MD5 is inconsistent");
            }
        }
        catch (Exception e) {
            // take back the progress reported for this attempt
            progress.recordChunk(-total);
            listener.notifyProgress(progress);
            throw e;
        }
        finally {
            if (connection != null) {
                // The connection is released on success and on failure alike.
                connection.disconnect();
                Log.v(TAG, "TID[" + threadId + "] > disconnected");
            }
        }
    }

    /**
     * Throws InterruptedException when cancelled before or after the transfer, so a cancelled part
     * is never reported as complete.
     */
    private void uploadFromFile() throws IOException, InterruptedException, NoSuchAlgorithmException {
        FileInputStream file = null;
        if (cancelled.get())
            throw new InterruptedException();

        BufferedInputStream buffer = null;

        try {
            file = new FileInputStream(partFile);
            buffer = new BufferedInputStream(file);
            uploadPart(buffer);
            // Closed here on success; the finally block covers the exception path.
            buffer.close();
            file.close();
        }
        finally {
            MediaUriUtil.closeQuietly(buffer);
            MediaUriUtil.closeQuietly(file);
        }

        if (cancelled.get())
            throw new InterruptedException();
    }

    @Override public void run() {
        try {
            threadId = Thread.currentThread().getId();
            Log.v(TAG, "TID[" + threadId + "] FileUpload: " + partFile.getPath());
            Log.v(TAG, "TID[" + threadId + "] PartUpload: " + offset + " ~ " + (offset + partSize - 1) +
                    ", size:" + partSize +
                    ", length:" + partFile.length());

            try {
                uploadFromFile();
            } catch (IllegalStateException e) {
                // The comparison with == holds because this message and the thrown one are the
                // same interned string literal; a second mismatch goes to the outer catch.
                if (e.getMessage() == "MD5 is inconsistent") {
                    Log.i(TAG, "TID[" + threadId + "] Retry cause of inconsistant MD5");
                    uploadFromFile();
                }
            }

            listener.notifyComplete(null);
        }
        catch (Exception e) {
            Log.e(TAG, "TID[" + threadId + "] uploadPart failed: #" + partNumber, e);
            if (!cancelled.get()) {
                // dispatch again
                task.pendingParts.add(partNumber);
            }
            listener.notifyError(new PartResult(partNumber, e));

        } finally {
            // Always leaves the running set, so the owner's limit of 10 parallel parts counts only
            // live parts.
            task.runningParts.remove(this);
        }
    }
}
