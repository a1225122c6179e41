/*
 * Times one session at a time in wall-clock milliseconds. start records the start time and tag;
 * end computes the elapsed time and reports it with that tag to the listener, once per start. All
 * instances share one static lock.
 */
package net.tornetro.sdk.utils;

import java.util.Date;

public class SessionTimer {
    private Long startTime = null;
    private final SessionEndListener listener;
    private Object[] tag;
    private static final Object lock = new Object();

    public SessionTimer(SessionEndListener onSessionEndListener) {
        listener = onSessionEndListener;
    }

    /**
     * Calling start while already running restarts the session and replaces the tag.
     */
    public void start(Object... tag) {
        synchronized (lock) {
            startTime = new Date().getTime();
            this.tag = tag;
        }
    }

    public void end() {
        Long sessionDuration = null;
        Object[] tags = null;
        boolean hasDuration;

        synchronized (lock) {
            if (isRunning()) {
                long currentTime = new Date().getTime();
                sessionDuration = currentTime - startTime;
                startTime = null;
                tags = tag;
            }

            tag = null;
            hasDuration = sessionDuration != null;
        }

        boolean shouldInvokeSessionEnd = hasDuration;
        // The listener runs outside the lock, so it may call back into the timer. An end with no
        // running session only clears the tag.
        if (shouldInvokeSessionEnd) {
            listener.onSessionEnded(sessionDuration, tags);
        }
    }

    public boolean isRunning() {
        boolean running;
        synchronized (lock) {
            running = startTime != null;
        }
        return running;
    }

    public interface SessionEndListener {
        void onSessionEnded(long duration, Object[] tags);
    }
}
