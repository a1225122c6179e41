package net.tornetro.utils;

/**
 * Where log messages go. Each method returns the message it logged. The long is a filter of modules.
 */
public interface LogSink {
    String debug(long filter, Object... messageParts);

    String info(long filter, Object... messageParts);

    String error(long filter, Throwable t, Object... messageParts);
}
