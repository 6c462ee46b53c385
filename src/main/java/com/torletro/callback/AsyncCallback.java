package com.torletro.callback;

/**
 * The answer of an asynchronous call. Workers call {@link #onResult}, {@link #onError} and
 * {@link #onProgress} (or {@link #done}); these go through the handle* methods to
 * {@link #onSuccess} and {@link #onFailure}, which callers override.
 */
public abstract class AsyncCallback {

    /**
     * The chain is onResult, handleResult, onSuccess, onComplete. An override that does not call
     * super cuts off the later steps.
     */
    public void onResult(Object result) {
        handleResult(result);
    }

    public void onError(Object error) {
        handleError(error);
    }

    public void onProgress(Object progress) {
        handleProgress(progress);
    }

    public void handleResult(Object result) {
        onSuccess(result);
    }

    public void handleError(Object error) {
        onFailure(error);
    }

    /**
     * Progress is dropped unless handleProgress or onProgress is overridden.
     */
    public void handleProgress(Object progress) {
    }

    public void onSuccess(Object result) {
        onComplete(result);
    }

    public void onFailure(Object error) {
    }

    public void onComplete(Object result) {
    }

    /** Ends the call: an error when {@code error} is set, else the result. */
    public void done(Object result, Exception error) {
        // An error wins when both are given.
        if (error != null) {
            onError(error);
        } else {
            onResult(result);
        }
    }

    public void notifySuccess(Object result) {
        onResult(result);
    }

    public void notifyFailure(Object error) {
        onError(error);
    }
}
