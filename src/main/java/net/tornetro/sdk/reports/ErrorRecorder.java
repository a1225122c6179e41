/*
 * Records errors asynchronously. recordError captures the clock time, the calling thread's name
 * and the throwable's stack trace text in an ErrorAction. It then hands that action to the thread
 * manager, whose task adds it to the errors table. The returned Future lets callers wait for the
 * insert. Any failure inside the task is swallowed, and a full table dismisses the entry inside
 * add.
 */
package net.tornetro.sdk.reports;

import android.util.Log;

import java.util.concurrent.Future;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.tornetro.sdk.utils.MemoryHandler;
import net.tornetro.sdk.utils.SystemClock;
import net.tornetro.sdk.utils.threads.ThreadManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class performs errors logging to DB on a new thread
 *
 */
@Singleton
public class ErrorRecorder {

    private final ErrorsTable errorsTable;
    private final ThreadManager threads;
    private final SystemClock clock;

    @Inject
    public ErrorRecorder(ErrorsTable errorsTable, ThreadManager threads, SystemClock clock) {
        this.errorsTable = errorsTable;
        this.threads = threads;
        this.clock = clock;
    }

    /**
     * Error entry whose JSON adds message, stackTrace and thread to the type and seconds-based
     * time from TimedAction. getType gives "ERROR", which is stored in the action_type column.
     */
    static class ErrorAction extends TimedAction {
        public final String message;
        public final String thread;
        public final String stackTrace;

        ErrorAction(long timeInMillis, String errorMessage, Throwable throwable, String threadName) {
            super(timeInMillis);

            message = errorMessage;
            thread = threadName;
            stackTrace = Log.getStackTraceString(throwable);
        }

        public String getType() {
            return "ERROR";
        }

        public JSONObject toJson() throws JSONException {
            JSONObject item = super.toJson();

            item.put("message", message);
            item.put("stackTrace", stackTrace);
            item.put("thread", thread);

            return item;
        }
    }

    private Future<?> submit(final ReportEntry item) {
        Future<?> future = threads.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    errorsTable.add(item);
                } catch (Throwable e) {
                    //if could not submit, stay silent
                }
            }
        });

        return future;
    }

    public Future<?> recordError(String errorMessage, Throwable throwable) {
        long timeInMillis = clock.currentTimeMillis();
        String threadName = Thread.currentThread().getName();
        ErrorAction errorAction = new ErrorAction(timeInMillis, errorMessage, throwable, threadName);
        Future<?> future = submit(errorAction);

        // For an OutOfMemoryError the garbage collection request comes after submission, so the
        // entry is already queued either way.
        if (throwable instanceof OutOfMemoryError) {
            MemoryHandler.collectGarbage();
        }

        return future;
    }
}
