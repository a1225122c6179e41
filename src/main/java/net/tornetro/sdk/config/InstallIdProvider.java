/*
 * Supplies the device id from DeviceInfo and a random install id that is created once, persisted
 * in preferences under pref_install_id, and then cached in memory.
 */
package net.tornetro.sdk.config;

import java.math.BigInteger;
import java.security.SecureRandom;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.tornetro.sdk.utils.DeviceInfo;
import net.tornetro.sdk.utils.TornetroPreferences;

@Singleton public class InstallIdProvider {
	
	@Inject DeviceInfo deviceInfo;
	@Inject TornetroPreferences prefs;
	
	private String installId = null;
	private final Object lock = new Object();
	
	@Inject public InstallIdProvider() { }
	
	
	public String getDeviceId(){
		return deviceInfo.getDeviceId();
	}
	
	private String createInstallId() {
		String installId;
		installId = prefs.getString("pref_install_id");
		
		if(installId == null){
			SecureRandom random = new SecureRandom();
			// 130 random bits printed in base 32 give at most 26 digits, fewer when the leading
			// digits are zero.
			installId = new BigInteger(130, random).toString(32);
			prefs.putString("pref_install_id", installId);
		}
		return installId;
	}

	public String getInstallId() {
		synchronized(lock){
			if(this.installId == null){
				installId = createInstallId();
			}
		}
		
		return installId;
	}
}
