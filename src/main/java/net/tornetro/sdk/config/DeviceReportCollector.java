package net.tornetro.sdk.config;

import android.content.Context;
import android.location.Location;
import android.net.TrafficStats;
import android.os.PowerManager;
import android.os.Process;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.tornetro.sdk.network.NetworkMonitor;
import net.tornetro.sdk.reports.ReportSubmitter;
import net.tornetro.sdk.reports.TimedAction;
import net.tornetro.sdk.utils.DeviceInfo;
import net.tornetro.sdk.utils.Logger;
import net.tornetro.sdk.utils.PermissionsTester;
import net.tornetro.sdk.utils.SystemClock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import java.util.Iterator;

/**
 * Device status reports: on a trigger (2 first click, 3 feed, 4 click at a position, 5 other click, 1 prefetch), the
 * battery, screen, network, last sensor values, location and traffic, as a DEVICE_STATUS report. The policy's "dsr"
 * object can turn them off ("enabled") and choose the sensor groups ("sensors", bits 0x10 and 0x20).
 */
@Singleton
public class DeviceReportCollector {
  ReportSubmitter reporter;
  SensorResults sensors;
  DeviceInfo deviceInfo;
  SensorSampler sensingCycle;
  DsrPrefs prefs;
  SystemClock clock;
  PowerManager powerManager;
  PolicyManager scheduler;
  PermissionsTester permissions;
  Context context;
  NetworkMonitor wifiInfo;

  private volatile boolean enabled = true;
  private volatile int sensorsFilter = 0x10 | 0x20;

  @Inject
  public DeviceReportCollector() {
  }

  public void init() {
    scheduler.registerListener(new PolicyUpdateListener() {
      @Override
      public PolicyManager.ValueType getValueType() {
        return PolicyManager.ValueType.JSONObject;
      }

      @Override
      public String getConfigKey() {
        return "dsr";
      }

      @Override
      public String getTag() {
        return getConfigKey();
      }

      @Override
      public Set<String> getDependencies() {
        return Collections.emptySet();
      }

      @Override
      public void onPolicyUpdated(JSONObject data, boolean fromInitialLoad) {
        enabled = data == null || data.optBoolean("enabled", true);
        sensorsFilter = data == null ? 0x10 | 0x20 : data.optInt("sensors", 0x10 | 0x20);
      }

      @Override
      public void onPolicyUpdated(JSONArray data, boolean fromInitialLoad) {
      }
    });
  }

  public static class DeviceStatusReport extends TimedAction {
    private final JSONObject status;

    public DeviceStatusReport(long timeInMillis, JSONObject status) {
      super(timeInMillis);
      this.status = status;
    }

    @Override
    public String getType() {
      return "DEVICE_STATUS";
    }

    @Override
    public JSONObject toJson() throws JSONException {
      JSONObject item = super.toJson();
      for (Iterator<String> keys = status.keys(); keys.hasNext(); ) {
        String key = keys.next();
        item.put(key, status.get(key));
      }
      return item;
    }
  }

  public void collect(int trigger) {
    if (!enabled) {
      return;
    }
    sensingCycle.sample(false, sensorsFilter);
    try {
      DeviceInfo.BatteryStatus battery = deviceInfo.getBatteryStatus();
      wifiInfo.refresh();
      JSONObject status = new JSONObject()
          .put("trigger", trigger)
          .put("bat_lvl", battery.chargePercent)
          .put("charging", battery.charging)
          .put("interactive", powerManager.isInteractive())
          .put("wifi", wifiInfo.getWifiStats().toString())
          .put("cell", wifiInfo.getCellStats().toString())
          .put("lum", sensors.getLuminance())
          .put("prox", sensors.getProximity())
          .put("pressure", sensors.getPressure())
          .put("steps", sensors.getStepsDelta())
          .put("acc", Arrays.toString(sensors.getAccelerometer()))
          .put("mag", Arrays.toString(sensors.getMagnetic()))
          .put("rx", prefs.getLong("pref_traffic_rx", -1))
          .put("tx", prefs.getLong("pref_traffic_tx", -1));
      if (prefs.contains("pref_location_lat")) {
        status.put("lat", prefs.getFloat("pref_location_lat", 0))
            .put("lon", prefs.getFloat("pref_location_lon", 0))
            .put("loc_acc", prefs.getFloat("pref_location_acc", 0))
            .put("loc_time", prefs.getLong("pref_location_time", 0));
      }
      reporter.submitReport(new DeviceStatusReport(clock.currentTimeMillis(), status));
    } catch (JSONException e) {
      Logger.e(e, "Device status report could not be built");
    }
  }

  public void recordTrafficStats() {
    int uid = Process.myUid();
    prefs.putLong("pref_traffic_rx", TrafficStats.getUidRxBytes(uid));
    prefs.putLong("pref_traffic_tx", TrafficStats.getUidTxBytes(uid));
  }

  public void storeLocation(Location location) {
    prefs.putFloat("pref_location_lat", (float) location.getLatitude());
    prefs.putFloat("pref_location_lon", (float) location.getLongitude());
    prefs.putFloat("pref_location_acc", location.getAccuracy());
    prefs.putLong("pref_location_time", location.getTime());
  }
}
