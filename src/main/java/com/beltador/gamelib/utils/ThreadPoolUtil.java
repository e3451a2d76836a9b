/*
 * Builds thread pools that silently drop rejected tasks, with a factory that makes numbered daemon
 * threads.
 */
package com.beltador.gamelib.utils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class ThreadPoolUtil {

    private ThreadPoolUtil() {
    }

    /**
     * A pool that drops the tasks it cannot take (queue full or shut down) instead of throwing, so
     * a caller on a Timer thread survives.
     */
    public static ThreadPoolExecutor newExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime,
                                                 TimeUnit unit, BlockingQueue<Runnable> workQueue,
                                                 ThreadFactory threadFactory, boolean allowCoreThreadTimeOut) {
        // DiscardPolicy drops a rejected task without running it or telling the submitter. A
        // submit to a full pool is lost instead of throwing an exception.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, unit,
                workQueue, threadFactory, new ThreadPoolExecutor.DiscardPolicy());
        // When true, idle core threads also end after keepAliveTime, so an unused pool can shrink
        // to no threads.
        executor.allowCoreThreadTimeOut(allowCoreThreadTimeOut);
        return executor;
    }

    /**
     * Daemon threads named "name-1", "name-2", ...
     */
    public static class SimpleThreadFactory implements ThreadFactory {
        private final String name;
        /**
         * Shared by all threads of this factory, so names stay unique even when threads are
         * created concurrently; the first name is "name-1".
         */
        private final AtomicInteger count = new AtomicInteger();

        public SimpleThreadFactory(String name) {
            this.name = name;
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, name + "-" + count.incrementAndGet());
            // Daemon threads do not keep the JVM alive.
            thread.setDaemon(true);
            return thread;
        }
    }
}
