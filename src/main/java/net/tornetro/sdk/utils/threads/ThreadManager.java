/*
 * Runs tasks either on executors keyed by name or on a fresh thread each time; failures on fresh
 * threads go to errorReporter.
 */
package net.tornetro.sdk.utils.threads;

import android.support.v4.util.ArrayMap;

import java.util.Map;
import java.util.concurrent.ExecutorService;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.tornetro.utils.NamedThreadPool;
import net.tornetro.utils.ThreadsBase;

@Singleton
public class ThreadManager extends ThreadsBase {
    private final Map<String, ExecutorService> executors = new ArrayMap<>();


    @Inject
    public ThreadManager() {
    }

    /**
     * The executor for threadName is looked up, or created on first use, inside the map lock.
     * Concurrent first calls with one name therefore share one pool, which stays in the map for
     * later calls with that name. Submission happens outside the lock.
     */
    public void runOnNamedThread(String threadName, Runnable runnable) {
        ExecutorService executorService;
        synchronized (executors) {
            executorService = executors.get(threadName);
            if (executorService == null) {
                executorService = new NamedThreadPool(1, 5, errorReporter, "dedicated thread");
                executors.put(threadName, executorService);
            }
        }
        executorService.submit(runnable);
    }

    /**
     * Runs the task in a thread that does not have serialization semantics (no guarantees made about other work in the
     * system).
     */
    public void runInNewThread(final Runnable runnable) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                // Catching Throwable keeps any failure from escaping the thread; it is reported
                // with 0L instead.
                try {
                    runnable.run();
                } catch (Throwable t) {
                    errorReporter.report(0L, t, "Exception thrown by runInNewThread task");
                }
            }
        };
        thread.start();
    }
}
