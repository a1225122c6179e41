package net.tornetro.utils;

/**
 * A callback that also hears of failure.
 */
public interface ICallbackE<T> extends ICallback<T> {
    void error(Throwable t);
}
