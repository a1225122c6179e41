package net.tornetro.utils;

/**
 * A value with the version it was produced at.
 */
public class AsyncResult<T> {
    public final T value;
    public final long version;

    public AsyncResult(T value, long version) {
        this.value = value;
        this.version = version;
    }
}
