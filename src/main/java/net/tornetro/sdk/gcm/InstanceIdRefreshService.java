/*
 * When Instance ID reports a token refresh, clears the stored GCM registration and calls
 * GcmRegistrar.register, logging any Throwable through android Log.
 */
package net.tornetro.sdk.gcm;

import android.util.Log;

import com.google.android.gms.iid.InstanceIDListenerService;

import net.tornetro.sdk.api.ReporterMain;
import net.tornetro.sdk.utils.GcmRegistrationStore;

public class InstanceIdRefreshService extends InstanceIDListenerService
{

	@Override
	public void onTokenRefresh()
	{

		try
		{
			super.onTokenRefresh();
			Log.d("TornetroGCM", "GCM: InstanceIdRefreshService got onTokenRefresh");
	
			GcmRegistrationStore registrationStore = ReporterMain.getComponent().getGcmRegistrationStore();
			GcmRegistrar gcmManager = ReporterMain.getComponent().getGcmRegistrar();
	
			// Clearing first means register does not compare the new token against the old stored
			// one.
			registrationStore.clearRegistration();
			gcmManager.register();
		}
		catch (Throwable t)
		{
			Log.e("TornetroGCM", "GCM: InstanceIdRefreshService onTokenRefresh error", t);
		}
	}

}
