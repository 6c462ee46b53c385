/*
 * Owns the single popup dialog for a host and exposes it to both scripts and native code. Each
 * show request is posted to the host's UI thread as a task: ShowDialogTask for script dialogs and
 * ShowBlockDialogTask for native ones. That task builds the dialog and stores it in the shared
 * dialog field. Click and cancel handlers then call back into dismissDialog, and script dialogs
 * report the chosen button index through the host's script callback.
 */
package com.torletro.widget;

import android.content.res.Resources;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.torletro.jsbridge.JavaScriptBridge;
import com.torletro.huf4android.HufHost;
import com.torletro.rpijcvir.powerdvd.PDA111031_02.R;

public class DialogController implements JavaScriptBridge {
    static final String logTag = DialogController.class.getSimpleName();

    HufHost host = null;
    /**
     * The UI-thread tasks set this field, and other methods read or clear it; it is volatile so
     * those writes are seen across threads.
     */
    volatile InputDialog dialog = null;
    /**
     * True from a script showDialog call until its task finishes, guarded by this object's lock.
     */
    boolean pending = false;
    /**
     * Index of the button labelled with the Cancel string in the latest script dialog, or -1 if
     * there is none; a cancel is reported as this index.
     */
    int cancelIndex = -1;
    /**
     * Installed on a script dialog only when that dialog has a Cancel button.
     */
    DialogCancelListener dismissCallback = new DialogDismissHandler(this);

    public DialogController(HufHost host) {
        this.host = host;
    }

    @Override
    public void release() {
        // The dialog is closed while host is still set, and only then is the host reference
        // dropped; the resource-based show methods return early once host is null.
        this.dismissDialog();
        this.host = null;
    }

    public void hideDialog() {
        dismissDialog();
    }

    final void dismissDialog() {
        // Once the field is null, repeated calls do nothing.
        if (this.dialog != null) {
            this.dialog.dismiss();
            this.dialog = null;
        }
    }

    public boolean isVisible() {
        return dialog != null && dialog.isShowing();
    }

    /**
     * Called from script code, possibly off the UI thread. cancelableStr must be exactly "true"
     * for the dialog to be cancelable, and buttonsStr is a JSON array of objects with an optional
     * text field.
     */
    @JavascriptInterface
    public void showDialog(String title, String text, String cancelableStr, String buttonsStr) {
        synchronized (this) {
            // A second request that arrives before the first task has run is dropped, not queued;
            // ShowDialogTask clears the flag in its finally block.
            if (pending) return;
            pending = true;
        }

        this.host.runOnUiThread(new ShowDialogTask(this, title, text, cancelableStr, buttonsStr));
    }

    public void showConfirmDialog(final int confirmText, final View.OnClickListener onConfirm, final View.OnClickListener onCancel) {
        if (host == null) return;

        Resources resources = this.host.getResources();
        // Uses the app name as the title with OK and Cancel buttons; both wrappers run the
        // caller's listener and then close the dialog.
        showBlockDialog(resources.getString(R.string.PowerDVD_Android), resources.getString(confirmText),
                        resources.getString(R.string.OK), new ConfirmClickListener(this, onConfirm),
                        resources.getString(R.string.Cancel), new CancelClickListener(this, onCancel));
    }

    public void showBlockDialog(final int textId) {
        if (host == null) return;

        Resources resources = this.host.getResources();
        // A single OK button that only closes the dialog.
        showBlockDialog(resources.getString(R.string.PowerDVD_Android), resources.getString(textId),
                        resources.getString(R.string.OK), new DismissClickListener(this));
    }

    public void showBlockDialog(final String title, final String text, final String firstBtnText, final View.OnClickListener first) {
        // Passing null as the second button's text makes the task leave that button out.
        showBlockDialog(title, text, firstBtnText, first, null, null);
    }

    public void showBlockDialog(final String title, final String text,
                                final String firstBtnText, final View.OnClickListener first,
                                final String secondBtnText, final View.OnClickListener second) {
        this.host.runOnUiThread(new ShowBlockDialogTask(this, title, text, firstBtnText, first, secondBtnText, second));
    }
}
