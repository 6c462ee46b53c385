/*
 * Downloads one URL to a local file over HTTP, retrying and resuming, and reports each step to a
 * single listener. run() loops over fetch(), which streams the response into "<localPath>.part"
 * and renames that file to localPath at the end. progress() stores byte counts under the object's
 * lock and reports each change of the whole percentage. The stopped flag is the link to other
 * threads: stop() sets it, and both the read loop and run() check it, so a stop ends in a -100
 * report. setLocalPath must be called before run(), because fetch() builds both file names from
 * that path.
 */
package com.torletro.spark.download;

import android.util.Log;

import com.torletro.ads.MediaUriUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A resumable HTTP GET of downloadUrl (or url) into the local path. It reports to its listener
 * through onFailure(task, code, message): 103 progress, 102 done, -101 error, -100 cancelled.
 * Bytes go to "<localPath>.part" first, which a later attempt continues with a Range request.
 */
public abstract class BaseDownloadTask implements DownloadTask {
    private static final String TAG = BaseDownloadTask.class.getSimpleName();
    /**
     * Failures that run() retries before it reports -101; with retryCount starting at 0, that
     * allows up to four calls to fetch().
     */
    private static final int MAX_RETRIES = 3;

    /** The source: the map key of the task in the service and the url reported back. */
    protected String url;
    /** The address actually fetched; url when not set. */
    protected String downloadUrl;
    /**
     * getSource() returns this instead of url when it is set.
     */
    protected String requestKey;
    protected int sequence;
    protected DownloadType downloadType = DownloadType.UNKNOWN;
    /** 3 marks an error that retrying does not mend (the task is aborted). */
    protected int errorState = 0;
    /**
     * Atomic because stop() is called from other threads while run() and the fetch loop read it.
     */
    protected final AtomicBoolean stopped = new AtomicBoolean(false);
    String name;

    private final DownloadMode queue;
    private boolean resumable = true;
    private String localPath;
    private DownloadListener listener;
    private final DownloadProgress progress = new DownloadProgress(this);
    /**
     * The progress last returned by getProgressDelta(), from 0 to 1.
     */
    private float reportedProgress = 0.0F;
    /**
     * Starts at -1 so the first known percentage, even 0, is reported; reset() sets it back to -1.
     */
    private int lastPercent = -1;
    private int retryCount = 0;
    private int lastStatus = 0;
    private volatile boolean completed = false;
    private volatile boolean canceled = false;

    protected BaseDownloadTask(DownloadMode queue) {
        this.queue = queue;
    }

    public final void setResumable(boolean resumable) {
        this.resumable = resumable;
    }

    public final void setLocalPath(String path) {
        this.localPath = path;
        this.name = new File(path).getName();
    }

    public final void setDownloadType(DownloadType type) {
        this.downloadType = type;
    }

    public final void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    public final DownloadListener getListener() {
        return listener;
    }

    @Override
    public final DownloadMode getType() {
        return queue;
    }

    public final DownloadMode getQueue() {
        return queue;
    }

    public final String getTicket() {
        return url;
    }

    @Override
    public final String getUrl() {
        return url;
    }

    public final String getSource() {
        return requestKey != null ? requestKey : url;
    }

    public final String getFilePath() {
        return localPath;
    }

    /** The bytes on disk for this download. */
    public final long getExtra() {
        // Counts only the file at localPath, not the .part file; File.length() gives 0 for a file
        // that does not exist.
        return localPath == null ? 0 : new File(localPath).length();
    }

    /** The part downloaded, from 0 to 1. */
    public final synchronized float getProgress() {
        // totalBytes is -1 while the length is unknown, which gives 0 here; 2500 of 5000 bytes
        // gives 0.5.
        return progress.totalBytes <= 0 ? 0.0F : (float) progress.downloadedBytes / progress.totalBytes;
    }

    /** The progress made since the last call. */
    public final synchronized float getProgressDelta() {
        // For example, calls at 0.2 and then at 0.5 return 0.2 and then 0.3; being synchronized,
        // two callers cannot both be handed the same step.
        float now = getProgress();
        float delta = now - reportedProgress;
        reportedProgress = now;
        return delta;
    }

    public final int getRetryCount() {
        return retryCount;
    }

    public final int getLastStatus() {
        return lastStatus;
    }

    public final DownloadType getMediaType() {
        return downloadType;
    }

    public final boolean isAborted() {
        return errorState == 3;
    }

    @Override
    public final boolean isCanceled() {
        return canceled;
    }

    @Override
    public final boolean isCompleted() {
        return completed;
    }

    @Override
    public void stop() {
        stopped.set(true);
    }

    /** Makes the task runnable again; the partial file stays for the next attempt to continue. */
    public void reset() {
        // retryCount and lastStatus are kept, so retries made before this still count toward
        // MAX_RETRIES in run().
        stopped.set(false);
        completed = false;
        canceled = false;
        errorState = 0;
        lastPercent = -1;
    }

    public final void prepareRetry() {
        // Raises the count run() compares with MAX_RETRIES, so each call leaves one retry fewer.
        retryCount++;
    }

    protected final void fail(int code, String message) {
        lastStatus = code;
        // Only -100 marks the task canceled; -101 leaves both canceled and completed false.
        if (code == -100) {
            canceled = true;
        }
        report(code, message);
    }

    protected final void complete(String message) {
        completed = true;
        lastStatus = 102;
        report(102, message);
    }

    private void report(int code, String message) {
        // Read once into a local, so the null check and the call use the same listener even if
        // setListener runs meanwhile.
        DownloadListener l = listener;
        if (l != null) {
            // Every outcome, progress included, goes through onFailure; the code (103, 102, -101
            // or -100) tells them apart.
            l.onFailure(this, code, message);
        }
    }

    @Override
    public void run() {
        // Log messages use the name; without setLocalPath it falls back to the url.
        if (name == null) {
            name = url;
        }
        while (true) {
            // A stop that came before this attempt ends the task without making a request.
            if (stopped.get()) {
                fail(-100, "Stop downloading");
                return;
            }
            try {
                fetch();
                // fetch() also returns normally after a stop, leaving the .part file in place, so
                // the flag decides between cancelled and done.
                if (stopped.get()) {
                    fail(-100, "Stop downloading");
                } else {
                    complete("Download complete.");
                }
                return;
            } catch (Exception e) {
                Log.w(TAG, "Download failed: " + name + " (" + e + ")");
                // A failure that happens while stopping is reported as cancelled rather than as an
                // error.
                if (stopped.get()) {
                    fail(-100, "Stop downloading");
                    return;
                }
                // A 4xx status sets errorState to 3 in fetch(), so such a failure is reported at
                // once, with no retry.
                if (isAborted() || retryCount >= MAX_RETRIES) {
                    fail(-101, e.getMessage());
                    return;
                }
                retryCount++;
                try {
                    // The wait grows with each retry: 200, then 400, then 600 ms. An interrupt
                    // during the wait counts as a stop.
                    Thread.sleep(200L * retryCount);
                } catch (InterruptedException ie) {
                    fail(-100, "Stop downloading");
                    return;
                }
            }
        }
    }

    /**
     * Makes one attempt: it resumes from the length of the .part file, streams the body into it
     * and renames it to localPath. A return without an exception means the file is finished or the
     * task was stopped.
     */
    private void fetch() throws IOException {
        File target = new File(localPath);
        File part = new File(localPath + ".part");
        // When resuming is off, a leftover part is deleted so the download starts again from byte
        // 0.
        if (!resumable && part.exists()) {
            part.delete();
        }
        long offset = part.exists() ? part.length() : 0;
        HttpURLConnection connection = null;
        InputStream in = null;
        FileOutputStream out = null;
        try {
            connection = (HttpURLConnection) new URL(downloadUrl != null ? downloadUrl : url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (offset > 0) {
                // Asks for the bytes from offset on; with 1000 bytes on disk the header is
                // "bytes=1000-".
                connection.setRequestProperty("Range", "bytes=" + offset + "-");
            }
            int code = connection.getResponseCode();
            // 416 is Range Not Satisfiable; with data on disk, the part is reported with its
            // length as both done and total and goes straight to the rename below.
            if (code == 416 && offset > 0) {
                // the partial file already holds everything
                progress(offset, offset);
            } else {
                // Client errors mark the task aborted before the throw below, so run() does not
                // retry them; 416 with nothing on disk lands here too. 5xx and other codes stay
                // retriable.
                if (code >= 400 && code < 500) {
                    errorState = 3;
                }
                if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                    throw new IOException("HTTP " + code);
                }
                // Only 206 means the server honoured the Range; a 200 sends the whole file, so
                // offset goes back to 0 and the part is overwritten.
                boolean append = code == HttpURLConnection.HTTP_PARTIAL;
                if (!append) {
                    offset = 0;
                }
                long length = connection.getContentLength();
                // getContentLength() gives -1 when the length is unknown, which keeps total at -1.
                // Otherwise it counts only the remaining bytes, so 1000 on disk plus 4000 sent
                // gives 5000.
                long total = length < 0 ? -1 : offset + length;
                in = connection.getInputStream();
                out = new FileOutputStream(part, append);
                byte[] buffer = new byte[16384];
                long done = offset;
                progress(done, total);
                int n;
                // The stop flag is checked before each read of up to 16 KB.
                while (!stopped.get() && (n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    done += n;
                    progress(done, total);
                }
                // The part is closed before the rename; setting out to null keeps the finally
                // block from closing it again.
                out.close();
                out = null;
                // A stopped download keeps its part file, so a later attempt can continue from it.
                if (stopped.get()) {
                    return;
                }
                // A body shorter than announced throws, so run() retries and resumes from the
                // bytes already written.
                if (total >= 0 && done < total) {
                    throw new IOException("unexpected end of stream");
                }
            }
            // Any older file at localPath is deleted first so that renameTo can put the part in
            // its place.
            if (target.exists()) {
                target.delete();
            }
            if (!part.renameTo(target)) {
                throw new IOException("Cannot move download to " + target);
            }
        } finally {
            // Runs on every path out of the attempt, including stops and exceptions.
            MediaUriUtil.closeQuietly(in);
            MediaUriUtil.closeQuietly(out);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Reports progress each time the whole percentage changes. */
    private void progress(long done, long total) {
        int percent;
        // The lock keeps the two byte counts consistent for getProgress(); the report itself is
        // made outside it. For example, 2500 of 5000 gives 50, and an unknown total gives -1 with
        // no report.
        synchronized (this) {
            progress.downloadedBytes = done;
            progress.totalBytes = total;
            percent = total > 0 ? (int) (done * 100 / total) : -1;
        }
        // Reports only when the whole percentage changes, so going from 1.0% to 1.9% gives a
        // single report.
        if (percent >= 0 && percent != lastPercent) {
            lastPercent = percent;
            report(103, percent + "%");
        }
    }
}
