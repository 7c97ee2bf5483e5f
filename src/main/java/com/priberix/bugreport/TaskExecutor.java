/*
 * Runs the bug reporter's background work on one static thread pool, built when the class loads
 * and shared by every caller, with threads named "BugReport Thread #n".
 */
package com.priberix.bugreport;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Executor for background tasks
 */
class TaskExecutor {

    private static final int cpuCount = Runtime.getRuntime().availableProcessors();
    // At least 1 and at most 4 threads in the core pool,
    // preferring 1 less than the CPU count.
    private static final int corePoolSize = Math.max(1, Math.min(cpuCount - 1, 4));
    /**
     * For example, 8 CPUs give 4 core threads and at most 17 threads.
     */
    private static final int maximumPoolSize = cpuCount * 2 + 1;

    /**
     * The pool adds threads beyond the core count only when this 128-slot queue is full. Once it
     * is full and the pool is at its maximum, execute throws RejectedExecutionException under
     * ThreadPoolExecutor's default policy.
     */
    private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(128);

    private static final ThreadFactory threadFactory = new ThreadFactory() {
        // An atomic counter starting at 1 keeps thread numbers unique even when threads are
        // created concurrently.
        private final AtomicInteger threadNumber = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable runnable) {
            return new Thread(runnable, "BugReport Thread #" + threadNumber.getAndIncrement());
        }
    };

    private static final Executor executor =
            new ThreadPoolExecutor(
                    corePoolSize, maximumPoolSize,
                    30, TimeUnit.SECONDS,
                    workQueue, threadFactory);

    static void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}
