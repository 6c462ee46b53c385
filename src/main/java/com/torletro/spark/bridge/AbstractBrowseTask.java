/*
 * Base for browse work on an executor: run calls doWork, and canExecute gates each attempt on the
 * cancelled flag, enabled (false until set) and a call count.
 */
package com.torletro.spark.bridge;

import com.torletro.callback.AsyncCallback;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class AbstractBrowseTask extends CancellableTask {

  /**
   * The callback.
   */
  protected final AsyncCallback callback;
  /**
   * The call back counter.
   */
  private AtomicInteger callCount = new AtomicInteger(0);

  public boolean enabled = false;

  public AbstractBrowseTask(AsyncCallback callback) {
    this.callback = callback;
  }

  /**
   * The work run by this task.
   */
  public abstract void doWork();

  public final AsyncCallback getCallback() {
    return callback;
  }

  public abstract void onCancelled();

  @Override
  public void run() {
    this.doWork();
  }

  public boolean canExecute() {

    // Each call uses up a count, even a refused one, so only the first four calls can pass.
    int count = callCount.getAndIncrement();

    // Drop invalid request.
    return !cancelled.get() && enabled && count <= 3;
  }

}
