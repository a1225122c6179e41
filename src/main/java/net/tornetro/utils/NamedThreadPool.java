package net.tornetro.utils;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A fixed pool of named threads at a priority; a task that fails is reported to the logger.
 */
public class NamedThreadPool extends ThreadPoolExecutor {
    private final MessageLogger logger;
    private final String name;

    public NamedThreadPool(int threads, final int priority, MessageLogger logger, final String name) {
        super(threads, threads, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
            private final AtomicInteger count = new AtomicInteger();

            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
                thread.setPriority(priority);
                return thread;
            }
        });
        this.logger = logger;
        this.name = name;
    }

    @Override
    protected void afterExecute(Runnable runnable, Throwable thrown) {
        super.afterExecute(runnable, thrown);
        if (thrown == null && runnable instanceof Future<?> && ((Future<?>) runnable).isDone()) {
            try {
                ((Future<?>) runnable).get();
            } catch (CancellationException e) {
                thrown = e;
            } catch (ExecutionException e) {
                thrown = e.getCause();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (thrown != null) {
            logger.report(0L, thrown, "Task failed in thread pool", name);
        }
    }
}
