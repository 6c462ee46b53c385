/*
 * Bridges an asynchronous call to a thread waiting for it: the outcome goes into shared atomic
 * holders, then the owner is released and the waiter woken.
 */
package com.torletro.mediacloud;

import com.torletro.callback.AsyncCallback;
import com.torletro.mediacloud.model.FileItem;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

final class WaitCallback extends AsyncCallback {

	final CloudManager owner;
	final AtomicBoolean busy;
	final Thread lock;

	final AtomicReference result;
	final AtomicReference error;

	WaitCallback(final CloudManager manager, final Thread thread, final AtomicBoolean ab, final AtomicReference r1, final AtomicReference r2) {
		owner = manager;
		lock = thread;
		busy = ab;
		result = r1;
		error = r2;
	}

	@Override
	public final void onError(final Object closure) {
		error.set((CloudException) closure);
		signalDone();
	}

	@Override
	public final void onResult(final Object closure) {
		result.set((FileItem) closure);
		signalDone();
	}

	private void signalDone() {
		owner.release();
		// busy is cleared under the same monitor used for notify, so a waiter that checks busy
		// while holding lock cannot miss the wake-up.
		synchronized (lock) {
			busy.set(false);
			lock.notify();
		}
	}
}
