package com.torletro.callback;

/** A one-shot answer: onSuccess or onError. */
public abstract class Callback extends AsyncCallback {
}
