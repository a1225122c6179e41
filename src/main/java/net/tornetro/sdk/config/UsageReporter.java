/*
 * Records each user click as a USAGE report carrying the time, network statistics, battery state,
 * list position and a cache flag, and hands it to ReportSubmitter. Before building the report, it
 * asks DeviceReportCollector for a device status report. That report's trigger code depends on
 * whether this is the first click, on the url and on the position. Failures there are logged and
 * do not stop the usage report.
 */
package net.tornetro.sdk.config;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.tornetro.sdk.network.NetworkMonitor;
import net.tornetro.sdk.reports.ReportSubmitter;
import net.tornetro.sdk.reports.TimedAction;
import net.tornetro.sdk.utils.DeviceInfo;
import net.tornetro.sdk.utils.Logger;
import net.tornetro.sdk.utils.SystemClock;

import org.json.JSONException;
import org.json.JSONObject;

@Singleton public class UsageReporter {
	@Inject ReportSubmitter reporter;
	@Inject NetworkMonitor networkStats;
	@Inject SystemClock clock;
	@Inject DeviceInfo deviceInfo;
	@Inject DeviceReportCollector deviceStatusReports;
	
	/**
	 * Cleared on the first reportClick that passes the gate, so only that click uses trigger code
	 * 2.
	 */
	boolean firstRun = true;
	
	@Inject public UsageReporter() { }
	
	public static class UsageReport extends TimedAction {
		public final String url;
		public final String wifiStats;
		public final String cellStats;
		public final Integer position;
		public final int batteryLevel;
		public final boolean charging;
		public final boolean validCache;
		
		public UsageReport(String url, long timeInMillis, String wifiStats, String cellStats, Integer position, int batteryLevel, boolean isCharging, boolean isCacheValid)
		{
			super(timeInMillis);
			this.url = url;
			this.wifiStats = wifiStats;
			this.cellStats = cellStats;
			this.position = position;
			this.batteryLevel = batteryLevel;
			this.charging = isCharging;
			this.validCache = isCacheValid;
		}
		
		
		@Override public String getType() { return "USAGE"; }

		@Override
		public JSONObject toJson() throws JSONException {
			JSONObject item = super.toJson();
			item.put("url", this.url);
			item.put("wifi", this.wifiStats);
			item.put("cell", this.cellStats);
			// A null position leaves the pos key out, since org.json drops a key that is put with
			// a null value.
			item.put("pos", this.position);
			item.put("bat_lvl", this.batteryLevel);
			item.put("charging", this.charging);
			item.put("valid_cache", this.validCache);
			return item;
		}
	}

	// trigger codes: 2 on the first click, 3 for "F", 5 without position, 4 otherwise
	private void sendDeviceStatus(String url, Integer position)
	{
		// The first click takes code 2 even when the url is F; a null url throws in equals and is
		// caught here, skipping only the status report.
		try
		{
			if (firstRun)
			{
				firstRun = false;
				deviceStatusReports.collect(2);
			}
			else if (url.equals("F"))
			{
				deviceStatusReports.collect(3);
			}
			else if (position == null)
			{
				deviceStatusReports.collect(5);
			}
			else
			{
				deviceStatusReports.collect(4);
			}

		}
		catch(Exception e)
		{
			Logger.e(e, "DeviceStatusReports exception, Usages reports will continue");
		}
	}
	
	public void reportClick(String url, Integer position, boolean validCache) {
		// When the gate is closed, nothing is logged, collected or submitted.
		if(!DisableableGate.isEnabled())
			return;
		
		Logger.i(Logger.LOG_USER_ACTIVITY, "Click on:",url, "position:", position);
		sendDeviceStatus(url, position);
		long timeInMillis = clock.currentTimeMillis();
		
		networkStats.refresh();
		String cellStats = networkStats.getCellStats().toString();
		String wifiStats = networkStats.getWifiStats().toString();
		DeviceInfo.BatteryStatus batteryStatus = deviceInfo.getBatteryStatus();
		int batteryLevel =  batteryStatus.chargePercent;
		boolean isCharging = batteryStatus.charging;
		
		// The time was taken before the network and battery reads, so the report is stamped with
		// the moment the click was handled.
		UsageReport usage = new UsageReport(url, timeInMillis, wifiStats, cellStats, position, batteryLevel, isCharging, validCache);
		reporter.submitReport(usage);
	}
}
