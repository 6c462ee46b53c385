package com.torletro.callback;

/** The answer of a transfer: progress, then its result or its error. */
public abstract class DownloadListener extends AsyncCallback {

    /**
     * These are aliases for the AsyncCallback entry points and take the same path as onProgress,
     * onResult and onError.
     */
    public void notifyProgress(Object progress) {
        onProgress(progress);
    }

    public void notifyComplete(Object result) {
        onResult(result);
    }

    public void notifyError(Object error) {
        onError(error);
    }

    public void dispatchSuccess(Object result) {
        onResult(result);
    }

    public void dispatchError(Object error) {
        onError(error);
    }
}
