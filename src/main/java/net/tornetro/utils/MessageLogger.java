package net.tornetro.utils;

/**
 * A logger of messages, warnings and exceptions; report() logs a failure.
 */
public abstract class MessageLogger {
    public abstract String logMessage(long filter, Object... messageParts);

    public abstract String logWarning(long filter, Object... messageParts);

    public abstract String logException(long filter, Throwable t, Object... messageParts);

    public void report(long filter, Throwable t, Object... messageParts) {
        logException(filter, t, messageParts);
    }
}
