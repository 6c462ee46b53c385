/*
 * Builds a side-panel page where the user picks a media location and watches rows that track file
 * transfers. activate() binds the location buttons, forwards their clicks to a StateListener and
 * registers the page as an Observer of DownloadManager and UploadManager. release() unregisters
 * it. update() gets transfer events on whatever thread the managers notify from, shows any error
 * dialog, then posts UI-thread work that edits one of four PageState holders and pushes it into
 * its row through applyState. blockedErrors is shared between that thread and the UI runnables,
 * and it keeps each error category to one dialog until a transfer batch finishes.
 */
package com.torletro.layout;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.torletro.callback.AsyncCallback;
import com.torletro.media.MediaSource;
import com.torletro.huf4android.HufHost;
import com.torletro.huf4android.HufPalCore;
import com.torletro.mediacloud.CloudException;
import com.torletro.mediacloud.CloudManager;
import com.torletro.mediacloud.ErrorCode;
import com.torletro.rpijcvir.powerdvd.PDA111031_02.R;
import com.torletro.spark.download.DownloadEvent;
import com.torletro.spark.download.DownloadManager;
import com.torletro.spark.download.DownloadMode;
import com.torletro.spark.upload.UploadEvent;
import com.torletro.spark.upload.UploadManager;
import com.torletro.spark.upload.UploadMode;
import com.torletro.widget.DialogController;
import com.torletro.widget.SingleLineTextView;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Side panel listing media locations (local device, cloud, home media) and four transfer rows:
 * auto download, manual download, auto upload and manual upload. It observes DownloadManager and
 * UploadManager and mirrors their events into these rows, toasts and the side panel listener.
 */
public class MediaLocationPanel extends BasePage implements  Observer {
    private static final String logTag = MediaLocationPanel.class.getSimpleName();

    /**
     * Location buttons and their refresh buttons. They are assigned in activate() only when the
     * root view, host and PAL core all exist, and set to null in release(). updateHighlights
     * null-checks each main button and uses its refresh partner unchecked, because both are
     * assigned together.
     */
    private View mLocalDeviceButton;
    private View mCloudButton;
    private View mHomeMediaButton;
    private View mRefreshLocalButton;
    private View mRefreshCloudButton;
    private View mRefreshHomeMediaButton;

    /**
     * Gates the local, cloud and home media clicks only; the refresh, about and transfer-row
     * handlers ignore it.
     */
    boolean isInSidePanel = false;
    /**
     * Every call on this listener is null-checked first, so leaving it null silently disables all
     * forwarding.
     */
    StateListener sidePanelListener = null;

    /**
     * Obtained in the constructor; release() releases it and then sets it to null.
     */
    CloudManager cloudManager = null;

    /**
     * Location drawn as selected; it is Local until setHighlightMediaLocation is called.
     */
    private MediaSource highlightLocation = MediaSource.Local;

    /**
     * Raw map used as a set of ErrorType keys (values are Boolean.TRUE) whose blocking dialog has
     * already been shown. Any finished event, from either manager and either mode, clears it, so
     * the same category can show again in the next batch.
     */
    ConcurrentHashMap blockedErrors = new ConcurrentHashMap();

    /**
     * Last visibility, title and progress for each transfer row, kept apart from the views so
     * activate() can reapply them when the page is shown again.
     */
    PageState autoDownloadState = new PageState();
    PageState downloadingState = new PageState();
    PageState autoUploadState = new PageState();
    PageState uploadingState = new PageState();

    /**
     * The host must also be a Context, because it is cast to one to fetch the CloudManager
     * singleton; no view is touched until activate().
     */
    public MediaLocationPanel(HufHost hufHost) {
        super(hufHost, PageType.SidePanel);
        cloudManager = CloudManager.getInstance((Context) hufHost);
    }

    @Override
    public void release() {
        Log.v(logTag, "release");

        // Observers are removed first so that no further transfer events reach this page while it
        // is torn down.
        removeTransferObservers();

        super.release();


        // The cloud manager is released only after the base page has been released.
        cloudManager.release();
        cloudManager = null;

        // Clearing these makes updateHighlights a no-op until activate() binds the buttons again.
        mLocalDeviceButton = null;
        mCloudButton = null;
        mHomeMediaButton = null;
        mRefreshLocalButton = null;
        mRefreshCloudButton = null;
        mRefreshHomeMediaButton = null;
    }

    public void setSidePanelListener(StateListener listener) {
        sidePanelListener = listener;
    }

    /**
     * Repaints at once when the buttons are bound; otherwise the value waits and is applied when
     * activate() calls updateHighlights.
     */
    public void setHighlightMediaLocation(MediaSource location) {
        highlightLocation = location;
        updateHighlights();
    }

    public void setIsInSidePanel(boolean flag) {
        isInSidePanel = flag;
    }

    /**
     * Applies the same three steps to each bound location button: set its selected state, show its
     * refresh button only when selected, and bold its label. For example, with DLNA_DMS the home
     * media button is selected and bold with its refresh visible, while the local and cloud
     * refresh buttons are GONE.
     */
    private void updateHighlights() {
        if (mLocalDeviceButton != null) {
            boolean selected = highlightLocation == MediaSource.Local;
            mLocalDeviceButton.setSelected(selected);
            if (selected) mRefreshLocalButton.setVisibility(View.VISIBLE);
            else mRefreshLocalButton.setVisibility(View.GONE);

            SingleLineTextView text = (SingleLineTextView)mLocalDeviceButton.findViewById(R.id.BtnLocalDeviceTextView);
            int style = selected ? Typeface.BOLD : Typeface.NORMAL;
            // A null typeface with a style keeps the default family and changes only the weight.
            text.setTypeface(null, style);
        }
        if (mHomeMediaButton != null) {
            boolean selected = highlightLocation == MediaSource.DLNA_DMS;
            mHomeMediaButton.setSelected(selected);
            if (selected) mRefreshHomeMediaButton.setVisibility(View.VISIBLE);
            else mRefreshHomeMediaButton.setVisibility(View.GONE);

            SingleLineTextView text = (SingleLineTextView)mHomeMediaButton.findViewById(R.id.BtnHomeMediaTextView);
            int style = selected ? Typeface.BOLD : Typeface.NORMAL;
            text.setTypeface(null, style);
        }
        if (mCloudButton != null) {
            boolean selected = highlightLocation == MediaSource.CL_Cloud;
            mCloudButton.setSelected(selected);
            if (selected) mRefreshCloudButton.setVisibility(View.VISIBLE);
            else mRefreshCloudButton.setVisibility(View.GONE);

            SingleLineTextView text = (SingleLineTextView)mCloudButton.findViewById((R.id.BtnCLCloudTextView));
            int style = selected ? Typeface.BOLD : Typeface.NORMAL;
            text.setTypeface(null, style);
        }
    }

    /**
     * Turns an exception into a message and an ErrorType. Only a CloudException with one of the
     * mapped codes produces a dialog; other exceptions and codes are just logged. Everything,
     * logging included, is skipped when the host has no HUFPALWIDGET interface.
     */
    private void showErrorDialog(Exception error) {
        DialogController dialog = (DialogController)mHufHost.getJavaScriptInterface("HUFPALWIDGET");
        if (dialog != null) {
            // Null type and -1 mean no dialog unless a case below sets both.
            ErrorType type = null;
            int resId = -1;
            if (error instanceof CloudException) {
                switch (((CloudException)error).errorCode) {
                    // Both storage codes share one category, so after one is shown the other is
                    // suppressed until blockedErrors is cleared.
                    case STORAGE_EXCEEDED:
                    case UPLOAD_FAIL_STORAGE:
                        resId = R.string.Upload_failed_run_out_of_space;
                        type = ErrorType.CLOUD_STORAGE;
                        break;
                    case INVALID_ACCESS_TOKEN:
                        resId = R.string.Operation_failed_Need_sign_in;
                        type = ErrorType.ACESS_TOKEN;
                        break;
                    // Four network codes collapse into NETWORK_ISSUE; a connection timeout
                    // followed by an unknown host in the same batch shows only one dialog.
                    case UNKNOWN_HOST:
                    case CONNECTION_TIME_OUT:
                    case SOCKET_TIME_OUT:
                    case SERVICE_TEMPORARILY_UNAVAILABLE:
                        resId = R.string.Cannot_connect_to_CL_Drive;
                        type = ErrorType.NETWORK_ISSUE;
                        break;
                    // Sets message and category, then runs on into default to log the code; the
                    // dialog is still shown because type is set.
                    case UPLOAD_FAIL_LICENSE_EXPIRED:
                        resId = R.string.Upload_failed_license_expired;
                        type = ErrorType.LICENSE_EXPIRED;
                        // fall through: logged like unhandled error codes
                    default:
                        Log.d(logTag, "ErrorType: " + ((CloudException)error).errorCode);
                        break;
                }
            } else {
                Log.d(logTag, "ErrorException", error);
            }

            // The lock makes the check and the put one step, so two manager threads reporting the
            // same category at once cannot both show a dialog.
            synchronized (blockedErrors) {
                // Real resource ids are positive, so the -1 default fails this test.
                if (type != null && resId > 0 && !blockedErrors.containsKey(type)) {
                    blockedErrors.put(type, Boolean.TRUE);

                    dialog.showBlockDialog(resId);
                }
            }
        }
    }

    /**
     * columns holds a View visibility constant. The text and progress children are found by ids
     * shared by all four rows, and a row lacking either child simply skips it. position is the
     * whole-number percentage computed in update().
     */
    private static void applyState(View view, PageState state) {
        view.setVisibility(state.columns);

        SingleLineTextView textView = (SingleLineTextView)view.findViewById(R.id.TextViewDescriptionSidepanel);
        if (textView != null) {
            textView.setText(state.title);
        }

        ProgressBar progressBar = (ProgressBar)view.findViewById(R.id.progressBarSidepanel);
        if (progressBar != null) {
            progressBar.setProgress(state.position);
        }

    }

    /**
     * Each refresh method repaints one row from its stored state, and does nothing when the root
     * view or the row is missing. The state stays stored either way for the next call.
     */
    final void refreshAutoDownload() {
        final View rootView = getRootView();
        if (rootView != null) {
            final View autoDownloadView = rootView.findViewById(R.id.BtnAutoDownload);
            if (autoDownloadView != null) {
                applyState(autoDownloadView, autoDownloadState);
            }
        }
    }
    final void refreshDownloading() {
        final View rootView = getRootView();
        if (rootView != null) {
            final View downloadingView = rootView.findViewById(R.id.BtnDownloading);
            if (downloadingView != null) {
                applyState(downloadingView, downloadingState);
            }
        }
    }
    final void refreshAutoUpload() {
        final View rootView = getRootView();
        if (rootView != null) {
            final View autoUploadView = rootView.findViewById(R.id.BtnAutoUpload);
            if (autoUploadView != null) {
                applyState(autoUploadView, autoUploadState);
            }
        }
    }

    final void refreshUploading() {
        final View rootView = getRootView();
        if (rootView != null) {
            final View uploadingView = rootView.findViewById(R.id.BtnUploading);
            if (uploadingView != null) {
                applyState(uploadingView, uploadingState);
            }
        }
    }

    /**
     * Runs on the notifying manager's thread. Row state and views are changed only inside
     * runnables posted to the UI thread, while the gating visibility checks read views directly
     * here. Events that arrive while there is no host or root view are dropped entirely, error
     * dialogs included.
     */
    @Override
    public void update(Observable observable, Object data) {
        final HufHost host = mHufHost;
        if (host == null) return;
        final View rootView = getRootView();
        if (rootView == null) return;

        if (observable instanceof DownloadManager){
            // The cast relies on DownloadManager always passing a DownloadEvent as data.
            DownloadEvent downloadEvent = (DownloadEvent) data;

            DownloadMode type = downloadEvent.type;
            final boolean finished = downloadEvent.finished;
            final int queuedCount = downloadEvent.queuedCount;
            final int completedCount = downloadEvent.completedCount;
            final int failedCount = downloadEvent.failedCount;
            final float progress = downloadEvent.progress;
            final Exception error = downloadEvent.error;

            // An event with a negative queued or completed count is ignored: no dialog, no row
            // change, no listener call.
            if(queuedCount < 0 || completedCount < 0) return;

            // Errors are reported before the mode branch, so they surface for manual and auto
            // transfers alike and for finished as well as in-progress events.
            if(error != null)
            {
                Log.i(logTag, "Observer.update with error",error);
                showErrorDialog(error);
            }

            if (DownloadMode.MANUAL == type) {
                host.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An in-progress manual download hides the auto row so only one download
                        // row shows. The title reads like "Downloading (3/10)" and progress 0.427
                        // becomes position 42, since the cast truncates.
                        if (!finished) {
                            autoDownloadState.columns = View.GONE;
                            refreshAutoDownload();

                            String title = host.getString(R.string.Downloading) + " (" + completedCount + "/"+ queuedCount + ")";

                            downloadingState.columns = View.VISIBLE;
                            downloadingState.title = title;
                            downloadingState.position = (int)(progress * 100.0);
                            refreshDownloading();
                        } else {
                            // The batch is done, so every error category may raise a dialog again.
                            blockedErrors.clear();

                            downloadingState.columns = View.GONE;
                            refreshDownloading();
                            
                            // Toast choice: no failures and an InterruptedException gives
                            // cancelled, no failures otherwise gives completed, and any failure
                            // gives complete-with-error even when the batch was also interrupted.
                            if (failedCount == 0){
                                if(error != null && (error instanceof InterruptedException)){
                                    Toast.makeText(host, host.getString(R.string.Download_cancelled), Toast.LENGTH_SHORT).show();
                                }else{
                                    Toast.makeText(host, host.getString(R.string.Downloading_Completed_), Toast.LENGTH_SHORT).show();
                                }
                            }else{
                                Toast.makeText(host, host.getString(R.string.Download_complete_with_error), Toast.LENGTH_SHORT).show();
                            }
                        }
                        // Called for in-progress and finished events alike, with progress as an
                        // untruncated double percentage, e.g. 0.427 becomes 42.7.
                        if (sidePanelListener != null) {
                            sidePanelListener.onBufferFinal(queuedCount, completedCount, progress*100.0, finished);
                        }
                    }
                });
            } else if (DownloadMode.AUTO == type) {
                // Auto events update the UI only while the manual row is not visible, so manual
                // progress takes precedence. An auto event arriving during a manual download, a
                // finished one included, is dropped and autoDownloadState stays as it was.
                if (rootView.findViewById(R.id.BtnDownloading).getVisibility() != View.VISIBLE) {
                    host.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!finished) {
                                autoDownloadState.columns = View.VISIBLE;
                                
                                // Auto progress gets its own title and no toast or listener call.
                                String title = host.getString(R.string.Playlist_Syncing) + " (" + completedCount + "/"+ queuedCount + ")";
                                
                                autoDownloadState.title = title;
                                autoDownloadState.position = (int)(progress * 100.0);
                                refreshAutoDownload();
                            } else {
                                blockedErrors.clear();

                                autoDownloadState.columns = View.GONE;
                                refreshAutoDownload();
                            }
                        }
                    });
                }
            }
        }
        else if (observable instanceof UploadManager){
            // The upload path mirrors the download path, except that the event's mode field
            // selects the branch.
            UploadEvent uploadEvent = (UploadEvent) data;

            UploadMode type = uploadEvent.mode;
            final boolean finished = uploadEvent.finished;
            final int queuedCount = uploadEvent.queuedCount;
            final int completedCount = uploadEvent.completedCount;
            final int failedCount = uploadEvent.failedCount;
            final float progress = uploadEvent.progress;
            final Exception error = uploadEvent.error;

            if(queuedCount < 0 || completedCount < 0)
                return;

            if(error != null)
            {
                Log.i(logTag, "Observer.update with error",error);
                showErrorDialog(error);
            }

            if (UploadMode.MANUAL == type) {
                host.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // As with downloads, the auto row is hidden while a manual upload is
                        // running. The title is built from the completed count over the queued
                        // count.
                        if (!finished) {
                            autoUploadState.columns = View.GONE;
                            refreshAutoUpload();

                            String title = host.getString(R.string.Uploading) + " (" + completedCount + "/" + queuedCount + ")";

                            uploadingState.columns = View.VISIBLE;
                            uploadingState.title = title;
                            uploadingState.position = (int)(progress * 100.0);
                            refreshUploading();
                        } else {
                            blockedErrors.clear();

                            uploadingState.columns = View.GONE;
                            refreshUploading();

                            // Same toast rules as for downloads, using the upload strings.
                            if (failedCount == 0) {
                                if (error != null && (error instanceof InterruptedException)) {
                                    Toast.makeText(host, host.getString(R.string.Upload_cancelled), Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(host, host.getString(R.string.Upload_complete), Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(host, host.getString(R.string.Upload_complete_with_error), Toast.LENGTH_SHORT).show();
                            }
                        }
                        // Uploads report through onProgressFinal where downloads use
                        // onBufferFinal, with the same argument order.
                        if (sidePanelListener != null) {
                            sidePanelListener.onProgressFinal(queuedCount, completedCount, progress*100.0, finished);
                        }
                    }
                });
            } else {

                // Any mode other than MANUAL is shown in the auto row under the camera-upload
                // title, gated on the manual row the same way as downloads.
                if (!(rootView.findViewById(R.id.BtnUploading).getVisibility() == View.VISIBLE)) {
                    host.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!finished) {
                                autoUploadState.columns = View.VISIBLE;

                                String title = host.getString(R.string.Camera_Uploading) + " (" + completedCount + "/" + queuedCount + ")";

                                autoUploadState.title = title;
                                autoUploadState.position = (int)(progress * 100.0);
                                refreshAutoUpload();
                            } else {
                                blockedErrors.clear();

                                autoUploadState.columns = View.GONE;
                                refreshAutoUpload();
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    public int getBGDrawable() {
        return R.drawable.medialocation_bg;
    }

    /**
     * Nothing to do around configuration changes; row state lives in fields and is reapplied by
     * activate().
     */
    @Override
    public void preConfigChanged() {
    }

    @Override
    public void postConfigChanged() {
    }

    /**
     * Stored row states are repainted first, which happens even when the PAL core is missing.
     * Buttons and click handlers are bound only when the root view, host and PAL core all exist.
     * Observers are registered in every case, so progress events keep arriving either way.
     */
    @Override
    public void activate() {
        refreshAutoDownload();
        refreshDownloading();
        refreshAutoUpload();
        refreshUploading();

        final View rootView = getRootView();
        if (rootView != null) {

            final HufHost huf = mHufHost;
            if (huf != null) {

                final HufPalCore palCore = huf.getHufPalCore();
                if (palCore != null) {

                    // updateHighlights runs right after binding, so a highlight set before
                    // activation takes effect here.
                    mLocalDeviceButton = rootView.findViewById(R.id.BtnLocalDevice);
                    mCloudButton = rootView.findViewById(R.id.BtnCLCloud);
                    mHomeMediaButton = rootView.findViewById(R.id.BtnHomeMedia);
                    mRefreshLocalButton = rootView.findViewById(R.id.BtnRefreshLocalDevice);
                    mRefreshCloudButton = rootView.findViewById(R.id.BtnRefreshCLCloud);
                    mRefreshHomeMediaButton = rootView.findViewById(R.id.BtnRefreshHomeMedia);

                    updateHighlights();

                    // Registered unconditionally, but it reaches onStart only while the page is in
                    // the side panel.
                    mLocalDeviceButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (isInSidePanel && sidePanelListener != null) sidePanelListener.onStart();
                        }
                    });

                    // When the PAL core disables the cloud, the button is hidden and gets no click
                    // handler.
                    if( palCore.isEnableCLCloud() )
                    {

                        mCloudButton.setVisibility(View.VISIBLE);

                        mCloudButton.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (isInSidePanel) {
                                    // On success the listener's onStop runs on the UI thread. On
                                    // failure, an API_UNSUPPORTED CloudException shows a
                                    // deprecation dialog. Any other failure, a null output
                                    // included, schedules onStop for after sign-in and starts
                                    // signIn. The cast assumes every non-null failure output is a
                                    // CloudException.
                                    cloudManager.isSignedIn(true, new AsyncCallback() {
                                        @Override
                                        public void onFailure(Object output) {
                                            if (output != null && ((CloudException)output).errorCode == ErrorCode.API_UNSUPPORTED) {
                                                final HufHost huf = mHufHost;
                                                if(huf != null)
                                                {
                                                    DialogController dialog = (DialogController)huf.getJavaScriptInterface("HUFPALWIDGET");
                                                    if (dialog != null) dialog.showBlockDialog(R.string.Warning_cloud_api_deprecated);
                                                }
                                            } else {
                                                ViewLayoutManager layoutManager = getLayoutManager();
                                                if (layoutManager != null) {
                                                    // The worker posts to the UI thread itself, so it
                                                    // does not depend on which thread the layout manager
                                                    // runs it on.
                                                    layoutManager.setPostSignInWorker(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            final HufHost hufHost = mHufHost;
                                                            if (hufHost == null)
                                                                return;
                                                            hufHost.runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    if (sidePanelListener != null) sidePanelListener.onStop();
                                                                }
                                                            });
                                                        }
                                                    });
                                                }
                                                // Sign-in starts even when there is no layout
                                                // manager, but then no onStop follows it.
                                                cloudManager.signIn(mHufHost);
                                            }
                                        }

                                        @Override
                                        public void onSuccess(Object input) {
                                            final HufHost huf = mHufHost;
                                            if(huf != null)
                                            {
                                                huf.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (sidePanelListener != null)
                                                            sidePanelListener.onStop();
                                                    }
                                                });
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    }
                    else
                    {
                        mCloudButton.setVisibility(View.GONE);
                    }

                    // The home media button is shown only when the PAL core enables it, and its
                    // click reaches onPause.
                    if( palCore.isEnabledDMC())
                    {
                        mHomeMediaButton.setVisibility(View.VISIBLE);

                        mHomeMediaButton.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (isInSidePanel && sidePanelListener != null) sidePanelListener.onPause();
                            }
                        });
                    }
                    else
                    {
                        mHomeMediaButton.setVisibility(View.GONE);
                    }

                    // Tapping the manual upload row reports the pending count, completed count and
                    // percentage to onProgress. It reports nothing when no uploads are pending,
                    // e.g. pending 0 with completed 5.
                    rootView.findViewById(R.id.BtnUploading).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (sidePanelListener != null) {
                                UploadManager manager = UploadManager.getInstance(mHufHost);
                                int count = manager.getPendingCount(UploadMode.MANUAL);
                                int queueCount = manager.getCompletedCount(UploadMode.MANUAL);
                                float progress = manager.getProgress(UploadMode.MANUAL);
                                if (count != 0) {
                                    sidePanelListener.onProgress(count, queueCount, progress * 100.0);
                                }
                            }
                        }
                    });
                    // The auto rows' cancel buttons are made INVISIBLE, keeping their space, so
                    // automatic transfers cannot be cancelled from this panel.
                    rootView.findViewById(R.id.BtnAutoUpload).findViewById(R.id.btnCancelSidepanel).setVisibility(View.INVISIBLE);
                    rootView.findViewById(R.id.BtnAutoDownload).findViewById(R.id.btnCancelSidepanel).setVisibility(View.INVISIBLE);
                    // Cancels all manual uploads, but only while a listener is set.
                    rootView.findViewById(R.id.BtnUploading).findViewById(R.id.btnCancelSidepanel).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (sidePanelListener != null) {
                                UploadManager manager = UploadManager.getInstance(mHufHost);
                                if (manager != null)
                                    manager.cancel(UploadMode.MANUAL);
                            }
                        }
                    });
                    // Download row taps report the queued count, finished count and percentage to
                    // onBuffer. The manager is released before the listener call, and zero queued
                    // items means no call.
                    rootView.findViewById(R.id.BtnDownloading).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (sidePanelListener != null) {
                                // Every DownloadManager.getInstance() in this class is followed by
                                // release() in the same block. UploadManager.getInstance() calls
                                // have no matching release.
                                DownloadManager downloadManager = DownloadManager.getInstance();
                                int count = downloadManager.getQueuedCount(DownloadMode.MANUAL);
                                int queueCount = downloadManager.getFinishedCount(DownloadMode.MANUAL);
                                float progress = downloadManager.getProgress(DownloadMode.MANUAL);
                                downloadManager.release();
                                if (count != 0) {
                                    sidePanelListener.onBuffer(count, queueCount, progress * 100.0);
                                }
                            }
                        }
                    });
                    // Cancels manual download tasks only; auto downloads are left running.
                    rootView.findViewById(R.id.BtnDownloading).findViewById(R.id.btnCancelSidepanel).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (sidePanelListener != null) {
                                DownloadManager downloadManager = DownloadManager.getInstance();
                                if (downloadManager != null) {
                                    downloadManager.cancelTasks(DownloadMode.MANUAL);
                                    downloadManager.release();
                                }
                            }
                        }
                    });
                    // All three refresh buttons send the same onResume. Only the selected
                    // location's refresh button is visible, so the highlight shows which one was
                    // pressed.
                    rootView.findViewById(R.id.BtnRefreshLocalDevice).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (sidePanelListener != null) sidePanelListener.onResume();
                        }
                    });
                    rootView.findViewById(R.id.BtnRefreshCLCloud).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (sidePanelListener != null) sidePanelListener.onResume();
                        }
                    });
                    rootView.findViewById(R.id.BtnRefreshHomeMedia).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (sidePanelListener != null) sidePanelListener.onResume();
                        }
                    });
                    // The about button forwards to onRelease.
                    rootView.findViewById(R.id.ImageButtonAbout).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (sidePanelListener != null) sidePanelListener.onRelease();
                        }
                    });
                }
            }
        }


        // To get download and upload progress updates
        DownloadManager downloadManager = DownloadManager.getInstance();
        downloadManager.addObserver(this);
        downloadManager.release();

        // UploadManager needs the host to get its instance, while DownloadManager takes no
        // argument.
        UploadManager uploadManager = UploadManager.getInstance(mHufHost);
        uploadManager.addObserver(this);

    }

    /**
     * Observers stay registered while the page is inactive, so row states keep changing as long as
     * a root view exists; only release() unregisters them.
     */
    @Override
    public void deactivate() {
    }

    /**
     * Reverses the registration done at the end of activate().
     */
    private void removeTransferObservers() {
        DownloadManager downloadManager = DownloadManager.getInstance();
        downloadManager.deleteObserver(this);
        downloadManager.release();

        UploadManager.getInstance(mHufHost).deleteObserver(this);
    }
}
