package com.torletro.wonton;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A pausable thread pool executor.
 *
 * A sample usage of this class would look like the following:
 * PausableThreadPoolExecutor executor = PausableThreadPoolExecutor.create(5);
 * ...
 * Runnable r = new Runnable() {
 *   @Override
 *   public void run() {
 *      ...
 *   }
 * }
 * ...
 * // run tasks in the pool, get futures
 * Future<?> future = executor.submit(r);
 * ...
 * // pause the executor before tasks are run
 * executor.pause();
 * ...
 * // resume the executor
 * executor.resume();
 * ...
 */
public final class PausableThreadPoolExecutor extends ThreadPoolExecutor {

    /**
     * Lock on the mutex to check pause state before executing tasks
     */
    private ReentrantLock lock = new ReentrantLock();

    /**
     * Signal waiting Threads that the executor did resume.
     */
    private Condition resumed = lock.newCondition();

    /**
     * Flag indicating whether the executor is paused
     */
    private boolean paused = false;

    /**
     * Create a new pausable thread pool executor with the given work queue.
     *
     * @param poolSize the core number of threads
     * @param poolSizeMax the maximum number of threads
     * @param unit the time unit of the keep-alive time
     * @param queue the work queue
     */
    private PausableThreadPoolExecutor(int poolSize,int poolSizeMax, TimeUnit unit, BlockingQueue queue) {
       // Keep-alive is zero, and since create() passes equal core and maximum sizes, the pool
       // never grows beyond its initial thread count.
       super(poolSize, poolSizeMax,
               0L, unit, queue);
    }

    /**
     * Initialize a pausable thread pool.
     *
     * @param poolSize the size of the pool; NOTE: after the pool is initialized, the number of
     * threads in the pool will not increase; negative or zero values result in error.
     * @return the pausable thread pool (of initialized size)
     */
    public static PausableThreadPoolExecutor create(int poolSize) {
        // With an unbounded LinkedBlockingQueue, extra tasks wait in the queue instead of starting
        // new threads or being rejected. A poolSize of zero or less makes the ThreadPoolExecutor
        // constructor throw IllegalArgumentException.
        return new PausableThreadPoolExecutor(poolSize,poolSize, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());

    }

    /**
     * This method goes right before a thread in the pool executes a task. If the pool
     * is paused, this method will cause the executor to block until resume() get called.
     *
     * @param last_thread the thread that will run the task
     * @param next_runnable the new task that is about to get run (after the method returns)
     */
    @Override
    protected final void beforeExecute(Thread last_thread, Runnable next_runnable) {
        super.beforeExecute(last_thread, next_runnable);
        lock.lock();
        try {
            // The loop re-checks the flag after each wake-up, which guards against spurious
            // wake-ups and a pause() that lands before this thread gets the lock back.
            while (paused) {
                resumed.await();
            }
        } catch (InterruptedException ex) {
            // restore the interrupt flag of the worker thread
            last_thread.interrupt();
        } finally {
            // The lock is released before the task runs, so paused workers block only here and
            // never while holding the lock.
            lock.unlock();
        }
    }

    /**
     * Ask the executor to pause. Already-run threads, either they are currently working or finished,
     * will stay here. Tasks that will run on these threads are pending.
     */
    public final void pause() {
        // This check reads paused without the lock, so it is only a shortcut; the write below is
        // still made under the lock.
        if (paused) {
            return;
        }
        lock.lock();
        try {
            paused = true;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Resume the executor and wake up all waiting threads.
     */
    public final void resume() {
        lock.lock();
        try {
            paused = false;
            // Wakes every worker blocked in beforeExecute, not just one. A task that was already
            // running when pause() was called is never interrupted.
            resumed.signalAll();
        } finally {
            lock.unlock();
        }
    }
}
