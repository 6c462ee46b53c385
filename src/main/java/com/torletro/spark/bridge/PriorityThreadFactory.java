package com.torletro.spark.bridge;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A thread factory creating threads with a fixed priority.
 */
public final class PriorityThreadFactory implements ThreadFactory {

  /**
   * Represents the name prefix of thread instances.
   */
  private final String namePrefix;
  /**
   * Represents an automatically incrementing number of threads used for naming.
   */
  private final AtomicLong counter = new AtomicLong();
  /**
   * Represents the priority of the created threads.
   */
  final int priority;

  /**
   * Creates a new named thread factory.
   * 
   * @param prefix The name prefix of thread instances.
   */
  public PriorityThreadFactory(String prefix) {
    namePrefix = prefix;
    // Passed to android.os.Process.setThreadPriority, where larger numbers mean lower priority and
    // 10 is the background level.
    priority = 10;
  }

  @Override
  public final Thread newThread(final Runnable r) {
    // Threads are named prefix-0, prefix-1 and so on.
    return new Thread(r, namePrefix + "-" + counter.getAndIncrement()) {
      @Override
      public final void run() {
        // This is set inside run because the one-argument setThreadPriority applies to the calling
        // thread.
        android.os.Process.setThreadPriority(priority);
        super.run();
      }
    };
  }
}
