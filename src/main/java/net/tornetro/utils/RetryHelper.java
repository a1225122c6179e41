package net.tornetro.utils;

/**
 * Runs an attempt on the thread pool until it succeeds (returns true without throwing) or the attempts run out,
 * waiting between attempts.
 */
public class RetryHelper {

    public interface RetryCallback {
        /** One attempt; true when done. */
        boolean attempt() throws Exception;

        void onFinished();

        /** The attempts ran out; the last exception, or null when the last attempt returned false. */
        void onFailure(Throwable lastThrown);

        String getName();
    }

    private final ThreadsBase threads;
    private final LogSink logger;
    private final long delayMillis;

    public RetryHelper(ThreadsBase threads, LogSink logger, long delayMillis) {
        this.threads = threads;
        this.logger = logger;
        this.delayMillis = delayMillis;
    }

    public void run(final int attempts, final RetryCallback callback) {
        threads.submit(new Runnable() {
            @Override
            public void run() {
                Throwable lastThrown = null;
                for (int attempt = 1; attempt <= attempts; attempt++) {
                    try {
                        if (callback.attempt()) {
                            try {
                                callback.onFinished();
                            } catch (RuntimeException e) { // the work is done: it is not tried again
                                logger.debug(0L, callback.getName(), "succeeded; its completion failed:", e);
                            }
                            return;
                        }
                        lastThrown = null;
                    } catch (Exception e) {
                        lastThrown = e;
                        logger.debug(0L, callback.getName(), "attempt", attempt, "of", attempts, "failed:", e);
                    }
                    if (attempt < attempts) {
                        try {
                            Thread.sleep(delayMillis);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                }
                callback.onFailure(lastThrown);
            }
        });
    }
}
