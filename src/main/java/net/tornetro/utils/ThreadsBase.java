package net.tornetro.utils;

import android.util.Log;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * The SDK's pool of worker threads, and the logger its failures go to: logcat until initPool names the SDK's log.
 */
public class ThreadsBase {
    protected MessageLogger errorReporter = new MessageLogger() {
        @Override
        public String logMessage(long filter, Object... messageParts) {
            String message = Arrays.toString(messageParts);
            Log.d("tornetro", message);
            return message;
        }

        @Override
        public String logWarning(long filter, Object... messageParts) {
            String message = Arrays.toString(messageParts);
            Log.w("tornetro", message);
            return message;
        }

        @Override
        public String logException(long filter, Throwable t, Object... messageParts) {
            String message = Arrays.toString(messageParts);
            Log.e("tornetro", message, t);
            return message;
        }
    };
    private ExecutorService pool;
    private int maxThreads = 1;

    public synchronized void initPool(int size, final LogSink logger, int priority, String name) {
        errorReporter = new MessageLogger() {
            @Override
            public String logMessage(long filter, Object... messageParts) {
                return logger.debug(filter, messageParts);
            }

            @Override
            public String logWarning(long filter, Object... messageParts) {
                return logger.info(filter, messageParts);
            }

            @Override
            public String logException(long filter, Throwable t, Object... messageParts) {
                return logger.error(filter, t, messageParts);
            }
        };
        maxThreads = size;
        pool = new NamedThreadPool(size, priority, errorReporter, name);
    }

    private synchronized ExecutorService getPool() {
        if (pool == null) {
            pool = new NamedThreadPool(maxThreads, Thread.NORM_PRIORITY, errorReporter, "pool");
        }
        return pool;
    }

    public Future<?> submit(Runnable runnable) {
        return getPool().submit(runnable);
    }

    public void runOnExecutor(Runnable runnable) {
        getPool().execute(runnable);
    }

    public int getMaxThreads() {
        return maxThreads;
    }
}
