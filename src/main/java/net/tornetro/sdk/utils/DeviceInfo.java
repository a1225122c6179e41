/*
 * Singleton that reports device facts from Android: the secure ANDROID_ID, model, brand, SDK
 * level, battery state from the sticky battery broadcast, and whether the screen is interactive.
 * context and powerManager are field-injected. initDeviceId must run before getDeviceId, which
 * otherwise throws IllegalStateException.
 */
package net.tornetro.sdk.utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DeviceInfo {

	@Inject Context context;
	@Inject PowerManager powerManager;

	private String deviceId = null;
	
	
	@Inject 
	public DeviceInfo(){
	}
	
	public void initDeviceId() {
		this.deviceId = Settings.Secure.getString(context.getContentResolver(), 
                Settings.Secure.ANDROID_ID); 
	}
	
	public String getDeviceId(){
		if(deviceId==null)
			throw new IllegalStateException("getDeviceId called before DeviceInfo init!");		
		return deviceId;
	} 
	
    public String getModel(){
    	return Build.MODEL;
    }

    public String getBrand(){
    	return Build.BRAND;
    }
    
	public int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}

	public BatteryStatus getBatteryStatus() {
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// Passing a null receiver with ACTION_BATTERY_CHANGED returns the last sticky broadcast
		// without registering anything.
		Intent batteryStatus = context.registerReceiver(null, ifilter);
		if (batteryStatus == null) {
			// With no broadcast available, it reports -1 percent and not charging.
			return new BatteryStatus(-1, false);
		}

		// Are we charging?
		int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING;

		int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		// Level as a percent of scale; for example, level 45 of scale 50 gives 90.
		return new BatteryStatus(Math.round((100 * level) / (float) scale), isCharging);
	}

	public boolean isInteractive() {
		boolean isInteractive;
		// isInteractive exists from API 20; older levels use isScreenOn.
		if (getSdkVersion() >= 20) {
			isInteractive = powerManager.isInteractive();
		} else {
			isInteractive = powerManager.isScreenOn();
		}
		return isInteractive;
	}


	public static class BatteryStatus {
		public final int chargePercent;
		public final boolean charging;

		BatteryStatus(int chargePercent, boolean isCharging) {
			this.chargePercent = chargePercent;
			this.charging = isCharging;
		}

		/**
		 * Charging counts as sufficient whatever the level. Otherwise the level must be strictly
		 * above the threshold, so 50 with threshold 50 is false.
		 */
		public boolean isSufficientlyCharged(int thresholdLevel) {
			return charging || chargePercent > thresholdLevel;
		}
	}
}
