package com.torletro.spark.bridge;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * CancellableTask is a runnable extension
 * with the ability to be cancelled. It should
 * be run on the background thread.
 */
public abstract class CancellableTask implements Runnable {
	/**
	 * Atomic so other threads can set it; tasks poll it between steps.
	 */
	public AtomicBoolean cancelled = new AtomicBoolean(false);
	
	/**
	 * Sets an atomic boolean. Task
	 * implementations are expected
	 * to respond to the boolean's
	 * value accordingly.
	 */
	public void cancel() {
		cancelled.set(true);
	}
	
	/**
	 * Tells whether or not the task
	 * has been cancelled.
	 * 
	 * @return boolean
	 */
	public final boolean isCancelled() {
		return cancelled.get();
	}
	
	/**
	 * Resets the atomic boolean. This
	 * allows for the task to be executed
	 * again.
	 */
	public void reset() {
		// Only the flag is cleared; subclass state such as BrowseTask's stage counter keeps its
		// value.
		cancelled.set(false);
	}
}
