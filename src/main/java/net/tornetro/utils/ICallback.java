package net.tornetro.utils;

public interface ICallback<T> {
    void callback(T arg);
}
