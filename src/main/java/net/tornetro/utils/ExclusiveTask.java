package net.tornetro.utils;

import java.util.HashSet;
import java.util.Set;

/**
 * A task that runs once at a time per key: tryJoin tells whether it is already running, else marks it running until
 * complete.
 */
public class ExclusiveTask<T> {
    protected final LogSink logger;
    private final Set<T> running = new HashSet<T>();

    public ExclusiveTask(LogSink logger) {
        this.logger = logger;
    }

    /** @return true if the task already runs for the key; otherwise it now does. */
    public synchronized boolean tryJoin(T key) {
        return !running.add(key);
    }

    public synchronized void complete(T key) {
        running.remove(key);
    }
}
