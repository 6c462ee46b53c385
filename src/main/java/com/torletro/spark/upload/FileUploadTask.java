/*
 * Uploads one local file to cloud storage in stages: INIT builds the cloud keys, metadata and a
 * thumbnail, THUMB uploads the thumbnail, MAIN uploads the original, and FINAL reports completion
 * to the host. For each upload stage runStage splits the file into 10 MiB parts. It asks the
 * server which parts it already holds when a session survives, skips the stage if the key is
 * already available, or opens a new session, then dispatches up to 10 PartUploadTasks. All parts
 * share partCallback: each completion dispatches one more pending part and counts itself, and the
 * last one asks the server to complete the upload before advanceStage clears the session and runs
 * the next stage. Failures go to the host through reportError, and `enabled` decides whether
 * canExecute lets the task run again.
 */
package com.torletro.spark.upload;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.torletro.ads.BitmapUtil;
import com.torletro.ads.MediaUriUtil;
import com.torletro.cache.CloudCacheManager;
import com.torletro.callback.AsyncCallback;
import com.torletro.callback.DownloadListener;
import com.torletro.mediacloud.model.MediaType;
import com.torletro.mediacloud.model.UploadUrls;
import com.torletro.mediacloud.util.CloudPaths;
import com.torletro.spark.bridge.AbstractBrowseTask;
import com.torletro.spark.bridge.ByteCounter;

import java.io.File;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * An implementation of file uploading with thumbnail. This contains uploading thumbnail file,
 * main file, and some of components may execute in parallel.
 */
public class FileUploadTask extends AbstractBrowseTask {

    static final String TAG = FileUploadTask.class.getSimpleName();

    /**
     * File of the stage now running; parts read their byte ranges from it.
     */
    File uploadFile;
    /**
     * Failure count per part, indexed by part number minus one; guarded by locking the array
     * itself and set to null between stages.
     */
    int[] partCounts;
    /**
     * Server URLs for the current stage; null means runStage must request a new session.
     */
    UploadUrls session;
    private final File sourceFile;
    /**
     * Both are filled during INIT and read by runStage in the THUMB and MAIN stages.
     */
    private StageData mainState = new StageData(), thumbState = new StageData();
    final String filePath;
    UploadMode target;
    UploadService host;
    /**
     * One listener serves every part of both stages, so its methods can run at the same time on
     * several executor threads.
     */
    private DownloadListener partCallback = new DownloadListener() {
        @Override public final void onError(Object result) {
            final PartResult partErrorResult = (PartResult)result;

            synchronized (partCounts) {
                // Part numbers start at 1, so part 1 counts into slot 0.
                ++partCounts[partErrorResult.partNumber - 1];
            }

            // Only the first error reported since the last reset() is acted on; later errors just
            // raise their part's failure count.
            if (!errorReported.getAndSet(true)) {
                if (isCancelled()) {
                    reportError(new InterruptedException());
                }
                else {
                    Log.v(TAG, "ProgressCallback.onError: " + stage);

                    try {
                        // retry a part that failed less than 3 times with a retriable error, else abort the upload
                        if (partCounts[partErrorResult.partNumber - 1] < 3 && CLDriveUploadHelper.isRetriableException(partErrorResult.error)) {
                            enabled = true;
                        }
                        else {
                            enabled = false;
                            // When giving up, the server side of the session is aborted too,
                            // provided there is an abort URL.
                            if (session != null && !TextUtils.isEmpty(session.getAbort())) {
                                CLDriveUploadHelper.abortUpload(context, session.getAbort());
                            }
                        }
                    }
                    catch (Exception e) {
                        // client problem, don't retry again.
                        enabled = false;
                    }
                    finally {
                        // Other parts still in flight are cancelled only when the task will not be
                        // retried.
                        if (!enabled) {
                            cancelParts();
                        }
                        // The error reaches the host whether or not a retry is allowed; `enabled`
                        // is what tells canExecute which case applies.
                        reportError(partErrorResult.error);
                    }
                }
            }
        }

        @Override public final void onComplete(Object result) {
            if (!isCancelled()) {

                Log.v(TAG, "ProgressCallback.onComplete: " + stage);

                long tid = Thread.currentThread().getId();

                // dispatch next part to use free flow
                for (Integer idx : pendingParts) {
                    // dispatchPart returns true once it has started a part, so each completion
                    // launches at most one more part and the number running stays level.
                    if (dispatchPart(idx))
                        break;
                }

                // Counted under a lock so parts completing on several executor threads at once
                // neither lose an increment nor complete the stage twice.
                final int done;
                final boolean last;
                // `this` here is the shared listener instance, so every part of the stage counts
                // under the same lock.
                synchronized (this) {
                    done = ++completedParts;
                    // With partTotal 3, the third completion sees done 3, claims completion and
                    // goes on alone; any later completion finds completionClaimed set.
                    last = done >= partTotal && !completionClaimed;
                    if (last)
                        completionClaimed = true;
                }
                Log.v(TAG, "TID[" + tid + "] > complete " + done + " of " + partTotal + " parts");

                if (last) {
                    // if last part uploaded
                    try {
                        Log.v(TAG, "TID[" + tid + "] > request completeUpload request: " + uploadFile.getPath());

                        // Success moves straight on to the next stage on this same thread.
                        if (CLDriveUploadHelper.completeUpload(context, session.getComplete(), partTotal)) {
                            Log.v(TAG, "TID[" + tid + "] > request complete!");
                            advanceStage();
                        }
                        else {
                            Log.v(TAG, "TID[" + tid + "] > request failure!!");
                            // A refused completion is reported with a null exception and leaves
                            // `enabled` unchanged.
                            reportError(null);
                        }
                    }
                    catch (Exception e) {
                        Log.e(TAG, "TID[" + tid + "] > request completeUpload failed", e);
                        if (CLDriveUploadHelper.isRetriableException(e)) {
                            enabled = true;
                        }
                        reportError(e);
                    }
                }
            }
            else {
                // A completion that arrives after cancellation is reported as an interruption.
                reportError(new InterruptedException());
            }
        }

        @Override public final void onProgress(Object result) {
            // The counter's last value is added to the running total, which spans the thumbnail
            // and the original.
            final ByteCounter progress = (ByteCounter)result;
            uploadedBytes += progress.last;
            // For example, 5000000 of 20000000 bytes gives floor(25.0) = 25 percent.
            progressPercent = (int) Math.floor((double) uploadedBytes / totalBytes * 100.0);
            if (reportedPercent != progressPercent) {
                // The host gets the change since the last report as a fraction: going from 10 to
                // 25 percent sends 0.15.
                host.reportProgress(filePath, target, (float)(progressPercent - reportedPercent) / 100.0f);
                reportedPercent = progressPercent;
                Log.v(TAG, "onProgress: " + reportedPercent + "% " + uploadedBytes + "/" + totalBytes);
            }
        }

    };
    int reportedPercent = 0, progressPercent = 0;
    Context context;
    /**
     * totalBytes is set in INIT to the thumbnail size plus the original size; uploadedBytes is
     * cleared by reset().
     */
    long totalBytes = 0, uploadedBytes = 0;

    /**
     * Per-stage counters, reset at the start of each runStage.
     */
    int partTotal = 1, completedParts = 0;
    /**
     * Set by the one part completion that finishes the stage, so completeUpload is requested only
     * once per stage.
     */
    boolean completionClaimed = false;
    private long fileSize = 0;
    AtomicBoolean errorReported = new AtomicBoolean(false);

    /**
     * A new task starts at INIT; running it again after an error resumes at the stage it was in.
     */
    UploadStage stage = UploadStage.INIT; // When task recreated, start from stage begin.

    /**
     * One-based part numbers not yet dispatched, kept in ascending order; PartUploadTask adds a
     * part back after a failure that was not a cancellation.
     */
    ConcurrentSkipListSet<Integer> pendingParts = new ConcurrentSkipListSet<Integer>();
    /**
     * Ordered by upload URL through PartUploadTask.compareTo; each part removes itself when its
     * run ends.
     */
    ConcurrentSkipListSet<PartUploadTask> runningParts = new ConcurrentSkipListSet<PartUploadTask>();

    /**
     * Only stores its arguments; the upload begins when doWork is called.
     */
    public FileUploadTask(Context context, File file, UploadMode target, UploadService host, AsyncCallback callback) {
        super(callback);
        filePath = file.getPath();
        sourceFile = file;
        this.context = context;
        this.target = target;
        this.host = host;
    }

    // parts are 10 MiB; a remainder of at most 5 MiB is merged into the last part
    private static int partCountFor(long size) {
        // 25 MiB gives 2 whole parts and a 5 MiB remainder, which is not above 5 MiB, so 2 parts
        // with a 15 MiB last one; 26 MiB gives 3 parts; a size of 0 still gives 1.
        int total = (int) (size / 10485760L);
        int remainder = (int) (size % 10485760L);
        return (remainder > 5242880 || total == 0) ? total + 1 : total;
    }

    /**
     * Returns true only if this call removed the index from the pending set and started a part.
     */
    private boolean dispatchPart(int idx) {
        if (pendingParts.contains(idx)) {
            pendingParts.remove(idx);

            // Ranges are inclusive. For a 25 MiB file with 2 parts, part 2 starts at 10485760 and
            // its end is clamped to 26214399, a length of 15728640, so the merged remainder goes
            // with it.
            long offset = (idx - 1) * 10485760L;
            long end = offset + 10485760L - 1;
            if ((end >= fileSize) || (idx == partTotal))
                end = fileSize - 1;

            final long length = end - offset + 1;
            // An offset at or past the end of the file starts nothing and returns false.
            if (offset < fileSize) {
                Log.v(TAG, "Dispatch: " + idx + ", " + offset + " ~ " + end);
                PartUploadTask subFlow =
                        new PartUploadTask(this, idx, session.getUpload(idx),
                                           uploadFile, offset, length, partCallback);

                runningParts.add(subFlow);

                // A single-part stage runs inline on the calling thread; several parts go to the
                // host's executor for this target.
                if (partTotal > 1)
                    host.getExecutor(target).execute(subFlow);
                else
                    subFlow.run();

                return true;
            }
        }
        return false;
    }

    /**
     * Clears `enabled` so the task will not run again unless a later retriable error sets it, and
     * clears errorReported so errors from the next run are reported; totalBytes and the stage are
     * kept.
     */
    @Override public final void reset() {
        super.reset();
        enabled = false;
        errorReported.set(false);
        progressPercent = reportedPercent = 0;
        uploadedBytes = 0;
    }

    /**
     * Clearing the session and failure counts makes the next runStage open a fresh session;
     * resume() then runs the next stage at once, nested in the current call.
     */
    final void advanceStage() {
        pendingParts.clear();
        partCounts = null;
        session = null;
        stage = stage.next();
        resume();
    }

    private void runStage(StageData data) throws Exception {
        // reset
        partTotal = data.partCount;
        fileSize = data.file.length();
        uploadFile = data.file;
        completedParts = 0;
        completionClaimed = false;

        Log.v(TAG, "runStage: totalPartAmount: " + partTotal);

        pendingParts.clear();
        partCounts = new int[partTotal];
        for (int i = 1; i <= partTotal; ++i) {
            pendingParts.add(i);
            partCounts[i - 1] = 0;
        }

        // advanceStage always clears the session, so one survives only when the same stage runs
        // again after an error; the server is then asked which parts it already has.
        if (session != null && !TextUtils.isEmpty(session.getList())) {
            Log.v(TAG, "runStage, but seems uploaded before. Ask server which part remained should upload");

            try {
                Set<Integer> uploaded = CLDriveUploadHelper.listUploads(context, session.getList());
                for (int ix : uploaded) {
                    // the last part also holds the short remainder
                    if (ix == partTotal) {
                        // The last part also holds the short remainder: for 25 MiB the remainder
                        // is 5 MiB, which is merged, so 15 MiB is counted; a 6 MiB remainder is
                        // counted as 6 MiB, and a remainder of 0 counts as 10 MiB.
                        int adj = (int) (fileSize % 10485760L);
                        adj = adj <= 5242880 ? adj + 10485760 : adj;
                        uploadedBytes += adj;
                    }
                    else
                        uploadedBytes += 10485760L;
                    // counting
                    ++completedParts;
                    // Parts the server reports are counted as complete and are not sent again.
                    pendingParts.remove(ix);
                }
            }
            catch (Exception e) {
                Log.w(TAG, "runStage try to request uploaded part number from server, but failed");
                // Dropping the session makes the code below open a new one and upload the stage
                // again.
                session = null; // clean up and re-run.
            }
        }

        if (session == null) {
            // If the server already has this key, the whole file size is reported as progress and
            // the stage is skipped without sending any part.
            if (CLDriveUploadHelper.isAvailable(context, data.key)) {
                Log.i(TAG, "Skip uploaded file: " + data.file.getPath());
                ByteCounter skipSizeTable = new ByteCounter();
                skipSizeTable.start = fileSize;
                skipSizeTable.recordChunk(fileSize);
                // Going through partCallback keeps the percentages in step with the bytes that
                // were skipped.
                partCallback.notifyProgress(skipSizeTable); // make sure progress is reported
                advanceStage();
                return;
            }

            // The server gets the part count and file size, which must match how dispatchPart cuts
            // the ranges.
            session = CLDriveUploadHelper.requestUpload(context, data.key, data.lastModified, data.mediaType, data.info, partTotal, fileSize);

            // check again
            if (session == null) {
                // With no session the error is reported as null, and `enabled` is left as it was.
                reportError(null);
                return;
            }

            // reset
            completedParts = 0;
        }

        // Both the parts started in this loop and those still running count toward the limit of
        // 10; with 25 pending parts the first 10 start here and each completion starts one more.
        if (pendingParts.size() != 0) {
            int subflowAmount = 0;
            // dispatch parts
            for (Integer idx : pendingParts) {
                // at most 10 parts run at once
                if (Math.max(subflowAmount, runningParts.size()) < 10)
                    subflowAmount = dispatchPart(idx) ? subflowAmount + 1 : subflowAmount;
                else
                    break;
            }
        }
        else
            // no part left to upload, finish the stage
            partCallback.notifyComplete(null);
    }

    /**
     * The scheduler's entry point; work continues from the current stage.
     */
    @Override public final void doWork() {
        resume();
    }

    private void resume() {
        if (!cancelled.get()) {

            Log.v(TAG, "resume: " + stage);

            try {
                switch (stage) {
                // START of stage: INIT
                    // prepare data
                    case INIT:
                        // The media key is the upload path for the file's type plus the file key,
                        // and the thumbnail key is derived from it.
                        String targetKey = CloudPaths.buildFileKey(context, sourceFile);
                        MediaType type = CLDriveUploadHelper.getMediaType(context, sourceFile);
                        String mediaPath = CloudPaths.getUploadPath(type) + targetKey;
                        String thumbPath = CloudPaths.toThumbnailPath(mediaPath);

                        // basic
                        mainState.file = sourceFile;
                        mainState.key = mediaPath;
                        mainState.lastModified = sourceFile.lastModified();
                        mainState.info = CLDriveUploadHelper.buildMediaInfo(context, sourceFile);
                        // The original's metadata carries the thumbnail's cloud path.
                        mainState.info.setThumbPath(thumbPath); // thumbnail path
                        mainState.mediaType = type;

                        // uploadParts
                        mainState.partCount = partCountFor(sourceFile.length());

                        // thumbnail
                        File file = CloudCacheManager.getCacheThumbnailFile(context, thumbPath);
                        // The thumbnail is written into the cache file chosen for the thumbnail
                        // key.
                        file = CLDriveUploadHelper.createThumbnail(context, file, sourceFile);

                        // For a positive rotation the thumbnail is copied to a separate cache file
                        // and the copy is rotated, so the unrotated thumbnail file stays as it
                        // was.
                        int deg = MediaUriUtil.parseRotation(mainState.info.getOrientation());
                        if (deg > 0) {
                            File rotateFile = CloudCacheManager.getCacheThumbnailFile(context, thumbPath + "rotate");
                            MediaUriUtil.copyFile(file, rotateFile);
                            BitmapUtil.rotateImageFile(rotateFile, deg);
                            file = rotateFile;
                        }

                        // basic
                        thumbState.file = file;
                        thumbState.key = thumbPath;
                        thumbState.lastModified = file.lastModified();
                        // The thumbnail's metadata points back to the original's cloud key.
                        thumbState.info = CLDriveUploadHelper.buildPhotoInfo(file, mediaPath);
                        thumbState.mediaType = MediaType.Photo;

                        // uploadParts
                        thumbState.partCount = partCountFor(file.length());

                        totalBytes = mainState.file.length() + thumbState.file.length(); // just let totalBytes = size of thumbnail + size of original file

                        // run
                        advanceStage();
                        break;
                // END of stage: INIT

                // START of stage: THUMB
                    case THUMB:
                        runStage(thumbState);
                        break;
                // END of stage: THUMB

                // START of stage: MAIN
                    case MAIN:
                        runStage(mainState);
                        break;
                // END of stage: MAIN

                // START of stage: FINAL
                    default: // FINAL
                        host.reportComplete(filePath, target);
                        break;
                // END of stage: FINAL
                }
            }
            catch (Exception e) {
                Log.e(TAG, "Resume failed with stage: " + stage, e);
                // Only retriable errors mark the task as able to run again.
                if (CLDriveUploadHelper.isRetriableException(e)) {
                    enabled = true;
                }
                reportError(e);
            }
        }
        else {
            reportError(new InterruptedException());
        }

    }

    @Override public final void cancel() {
        // Parts already running are cancelled along with the task.
        super.cancel();
        cancelParts();
    }

    final void cancelParts() {
        for (PartUploadTask part : runningParts)
            part.cancel();
    }

    @Override public final void onCancelled() {
        cancel();
    }

    @Override public final boolean canExecute() {
        // Needs both no cancellation and a retry permission set by a retriable error.
        return !cancelled.get() && enabled;
    }

    public final void reportError(Exception e) {
        host.reportError(filePath, target, e);
    }

}
