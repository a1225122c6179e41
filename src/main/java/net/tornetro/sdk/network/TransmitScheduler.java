package net.tornetro.sdk.network;

import android.Manifest;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.tornetro.sdk.config.PolicyManager;
import net.tornetro.sdk.config.PolicyUpdateListener;
import net.tornetro.sdk.config.SdkInfo;
import net.tornetro.sdk.utils.Logger;
import net.tornetro.sdk.utils.PermissionsTester;
import net.tornetro.sdk.utils.SystemClock;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the "t_btwn_rpts" interval from the "rpts" policy group. Scheduling here only logs the
 * interval and queries one permission.
 */
@Singleton
@SuppressWarnings("all")
public class TransmitScheduler {
  @Inject
  SystemClock clock;

  @Inject
  SdkInfo sdkInfo;
  /**
   * One day by default. This reads "t_btwn_rpts", not the "t_btwn_rpts_exit" key that
   * ReportsTransmitter uses.
   */
  private int intervalSeconds = 86400; // t_btwn_rpts

  //interval used in the DEV run environment
  public static final long DEV_INTERVAL_SECONDS = TimeUnit.MINUTES.toSeconds(5);

  @Inject
  PermissionsTester permissions;

  @Inject
  PolicyManager configManager;

  /**
   * Logs the current transmit interval and queries the boot completed permission.
   *
   * @param updateCurrent whether the schedule changed; only reported in the log.
   */
  private void scheduleTransmit( boolean updateCurrent ){

    // the interval as we have it
    long interval = sdkInfo.runEnv == SdkInfo.RUN_ENV.DEV ? DEV_INTERVAL_SECONDS : intervalSeconds;

    Logger.d("Reports: adding schedule of PeriodicTask to TransmitService, with interval in seconds:", interval, "updateCurrent?", updateCurrent);

    permissions.isPermissionGranted(Manifest.permission.RECEIVE_BOOT_COMPLETED);
  }

  public void reset() {
    // intentionally does nothing
  }

  private void applyReportConfig(JSONObject reportConfig) {
    if (reportConfig != null) {
      intervalSeconds = reportConfig.optInt("t_btwn_rpts", 86400);
    } else {
      intervalSeconds = 86400;
    }
  }

  private void onConfigLoaded(JSONObject policyGroup, boolean initialized) {

    // On the initial load the schedule is always logged, even if the interval equals the default.
    if (initialized) {
      applyReportConfig(policyGroup);

      // when everything is initialized, determine if our tasks need to
      // be introduced
      scheduleTransmit(false);
    } else {

      // keep track of current interval
      int intervalSecondsBeforeUpdate = intervalSeconds;

      // apply the new settings
      applyReportConfig(policyGroup);

      // determine if settings have changed, if they have, we'll have to reload
      // the schedule.
      if (intervalSecondsBeforeUpdate != intervalSeconds) {
        // Later updates log only when the interval value actually changed.
        scheduleTransmit(true);
      }
    }
  }

  private final PolicyUpdateListener configListener = new PolicyUpdateListener() {
    @Override
    public PolicyManager.ValueType getValueType() {
      return PolicyManager.ValueType.JSONObject;
    }

    @Override
    public String getConfigKey() {
      return "rpts";
    }

    @Override
    public String getTag() {
      return "DEPENDENCY_TAG_REPORTS:TRANSMIT_SCHEDULER";
    }

    @Override
    public Set<String> getDependencies() {
      return Collections.emptySet();
    }

    @Override
    public void onPolicyUpdated(JSONObject policyGroup, boolean initialized) {
      onConfigLoaded(policyGroup, initialized);
    }

    @Override
    public void onPolicyUpdated(JSONArray modifiedValue,
			boolean initialLoad) {
		// we don't care
	}
  };

  /**
   * configManager is field-injected; calling this before members are injected throws a
   * NullPointerException.
   */
  public void register() {
    configManager.registerListener(configListener);
  }

  /**
   * The constructor sets nothing; all dependencies arrive through field injection afterwards.
   */
  @Inject
  public TransmitScheduler() {
  }
}
