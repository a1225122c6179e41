/*
 * Dagger factory that builds an ErrorRecorder from three providers. Each get call constructs a new
 * instance from values freshly pulled from the providers; create is the static way to obtain the
 * factory.
 */
package net.tornetro.sdk.reports;

import dagger.internal.Factory;

import javax.inject.Provider;

import net.tornetro.sdk.utils.SystemClock;
import net.tornetro.sdk.utils.threads.ThreadManager;

public final class ErrorRecorderFactory implements Factory<ErrorRecorder> {
  private final Provider<ErrorsTable> errorsTableProvider;

  private final Provider<ThreadManager> threadsProvider;

  private final Provider<SystemClock> clockProvider;

  public ErrorRecorderFactory(Provider<ErrorsTable> errorsTableProvider,
      Provider<ThreadManager> threadsProvider, Provider<SystemClock> clockProvider) {  
    // These null checks run only when JVM assertions are enabled; otherwise a null provider fails
    // later inside get.
    assert errorsTableProvider != null;
    this.errorsTableProvider = errorsTableProvider;
    assert threadsProvider != null;
    this.threadsProvider = threadsProvider;
    assert clockProvider != null;
    this.clockProvider = clockProvider;
  }

  @Override
  public ErrorRecorder get() {
    return new ErrorRecorder(errorsTableProvider.get(), threadsProvider.get(), clockProvider.get());
  }

  public static Factory<ErrorRecorder> create(Provider<ErrorsTable> errorsTableProvider,
      Provider<ThreadManager> threadsProvider, Provider<SystemClock> clockProvider) {  
    return new ErrorRecorderFactory(errorsTableProvider, threadsProvider, clockProvider);
  }
}
