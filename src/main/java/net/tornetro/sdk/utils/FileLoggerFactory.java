/*
 * Dependency-injection factory for FileLogger. It holds one provider per constructor argument, and
 * each get pulls a value from every provider and builds a new FileLogger.
 */
package net.tornetro.sdk.utils;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import net.tornetro.sdk.reports.ErrorRecorder;
import net.tornetro.sdk.utils.threads.ThreadManager;

public final class FileLoggerFactory implements Factory {
  private final Provider<ThreadManager> threadsProvider;

  private final Provider<SystemClock> clockProvider;

  private final Provider<ErrorRecorder> errorWriterProvider;

  private final Provider<Context> contextProvider;

  public FileLoggerFactory(Provider<ThreadManager> threadsProvider, Provider<SystemClock> clockProvider, Provider<ErrorRecorder> errorWriterProvider, Provider<Context> contextProvider) {  
    // These asserts run only when the JVM has assertions enabled; otherwise a null provider is
    // accepted here and fails only when get is called.
    assert threadsProvider != null;
    this.threadsProvider = threadsProvider;  
    assert clockProvider != null;
    this.clockProvider = clockProvider;  
    assert errorWriterProvider != null;
    this.errorWriterProvider = errorWriterProvider;  
    assert contextProvider != null;
    this.contextProvider = contextProvider;
  }

  public FileLogger createInstance() {    return new FileLogger(threadsProvider.get(), clockProvider.get(), errorWriterProvider.get(), contextProvider.get());
  }

  /**
   * Static entry point that simply forwards to the constructor.
   */
  public static Factory<FileLogger> create(Provider<ThreadManager> threadsProvider, Provider<SystemClock> clockProvider, Provider<ErrorRecorder> errorWriterProvider, Provider<Context> contextProvider) {    return new FileLoggerFactory(threadsProvider, clockProvider, errorWriterProvider, contextProvider);
  }

@Override public Object get() { 
    return createInstance();
  }
}
