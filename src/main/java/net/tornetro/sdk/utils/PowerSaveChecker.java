package net.tornetro.sdk.utils;

import android.annotation.SuppressLint;
import android.os.PowerManager;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The clients of this module should check for power save mode being enabled
 * before executing the longer, heavy operations.
 *
 */
@Singleton
public class PowerSaveChecker {

  @Inject PowerManager powerManager;
  @Inject DeviceInfo deviceInfo;


  @Inject
  public PowerSaveChecker() {
  }

  /**
   * Callers always get false, so no operation is ever deferred by this check.
   */
  @SuppressLint("NewApi")
  public boolean isPowerSaveMode() {
	// Power save detection is disabled; always reports false.
	  return false;
  }
}
