/*
 * Registers the app for GCM through the Instance ID API and reports the token to the backend
 * REGISTER service. register clears the stored registration when VersionTracker reports a version
 * change, then retries registerInstance, which fetches the current token and calls
 * sendRegistrationToBackend only when the token differs from the one last sent. That method waits
 * for a ServiceMapManager callback before retrying the POST. On HTTP 200 it saves the token and
 * instance ID in GcmRegistrationStore, and the next register compares against them.
 */
package net.tornetro.sdk.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.util.ArrayMap;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.tornetro.sdk.config.InstallIdProvider;
import net.tornetro.sdk.config.ServiceMapManager;
import net.tornetro.sdk.config.ValueStore;
import net.tornetro.sdk.reports.ReportSubmitter;
import net.tornetro.sdk.utils.GcmRegistrationStore;
import net.tornetro.sdk.utils.GooglePlayServicesChecker;
import net.tornetro.sdk.utils.HttpUtil;
import net.tornetro.sdk.utils.Logger;
import net.tornetro.sdk.utils.ObjectEquality;
import net.tornetro.sdk.utils.ResponseData;
import net.tornetro.sdk.utils.SystemClock;
import net.tornetro.sdk.utils.TornetroPreferences;
import net.tornetro.sdk.utils.callbacks.StateNotifier;
import net.tornetro.sdk.utils.threads.ThreadManager;
import net.tornetro.sdk.utils.versions.UpgradeState;
import net.tornetro.sdk.utils.versions.VersionTracker;
import net.tornetro.utils.ICallback;
import net.tornetro.utils.RetryHelper;

/**
 * This class auto-registers the TornetroGCM with google gms to sent and receive GCM messages with.
 */
@Singleton
public class GcmRegistrar
{
	@Inject
	Context context;
	@Inject
	TornetroPreferences settings;
	@Inject
	GooglePlayServicesChecker playServicesChecker;
	@Inject
	VersionTracker versionTracker;
	@Inject
	ServiceMapManager serviceMap;
	@Inject
	HttpUtil webClient;
	@Inject
	ThreadManager taskExecutor;
	@Inject
	InstallIdProvider userSession;
	@Inject
	ValueStore appInfo;
	@Inject
	GcmRegistrationStore registrationStore;
	@Inject
	ReportSubmitter reporter;
	@Inject
	SystemClock clock;

	@Inject
	public GcmRegistrar()
	{
	}
	

	/**
	 * Entry point, also called by InstanceIdRefreshService after a token refresh; without Play
	 * Services it only logs.
	 */
	public void register()
	{
		String sentRegistrationId;
		String sentInstanceId;
		// After a version change both baselines are null, so any token counts as changed and is
		// sent again.
		if (checkAppVersionChanged()) {
			sentRegistrationId = null;
			sentInstanceId = null;
		} else {
			sentRegistrationId = registrationStore.getRegistrationId();
			sentInstanceId = getStoredInstanceId();
		}

		if (playServicesChecker.isPlayServicesAvailable())
		{
			RetryHelper retryHelper = new RetryHelper(taskExecutor, Logger.getInstance(), 2000);
			// attempt returns true once registerInstance finishes; an IOException it rethrows
			// reaches RetryHelper, and onFailure only logs, leaving the stored registration
			// untouched.
			retryHelper.run(
				10,
				new RetryHelper.RetryCallback() {
					
					@Override
					public boolean attempt() throws Exception {
						registerInstance(sentRegistrationId, sentInstanceId);
						
						return true;
					}

					@Override
					public void onFinished() {}
					
					@Override
					public void onFailure(Throwable lastThrown) {
						if (lastThrown != null)
						{
							Logger.e(
								lastThrown,
								"TornetroGCM: ",
								"error registering Tornetro SDK for GCM");
						}
						else
						{
							Logger.e(
									"TornetroGCM: ",
									"error registering Tornetro SDK without Exception thrown, for GCM after all tries");
						}
					}
					
					@Override
					public String getName() {
						return "GCM_register";
					}
				});
		}
		else
		{
			Logger.i(Logger.LOG_GCM, "TornetroGCM: ", "No valid Google Play Services APK found");
		}
	}


	private boolean checkAppVersionChanged()
	{
		// Any state other than SteadyState counts as a change; the cleared registration and the
		// recorded "GCM" version go on the same SharedPreferences editor.
		if (versionTracker.getState("GCM") != UpgradeState.SteadyState) {

			Logger.i(
				Logger.LOG_GCM,
				"TornetroGCM: ",
				"App version changed-> clear the registration ID since an existing regID is not guaranteed to work with a new app version");

			SharedPreferences.Editor editor = registrationStore.clearRegistrationEditor();
			versionTracker.recordVersion("GCM", editor);
			return true;
		}
		return false;
	}
	
	/**
	 * Reads the instance ID from TornetroPreferences under "gcm_instance_id", not from
	 * registrationStore.
	 */
	String getStoredInstanceId()
	{
		return settings.getString("gcm_instance_id");
	}
	
	private void registerInstance(String sentRegistrationId, String sentInstanceId) throws IOException
	{
		try
		{
			// InstanceID.getToken makes a blocking network call, so this must not run on the main
			// thread; here it runs inside RetryHelper attempts.
			InstanceID instanceID = InstanceID.getInstance(context);
			String regId=instanceID.getToken("YOUR_GCM_SENDER_ID",
				GoogleCloudMessaging.INSTANCE_ID_SCOPE);
			String instanceIdValue = instanceID.getId();
			Logger.d("TornetroGCM: ", "Device registered, (InstanceID based) GCM registration ID=", regId);

			// Only the token is compared, so a changed instance ID with an unchanged token is not
			// resent. A null baseline after a version change never equals a fresh token, so that
			// token is always sent.
			boolean instanceIdTokenSentToServerIsValid = ObjectEquality.safeEquals(regId, sentRegistrationId);
			if (!instanceIdTokenSentToServerIsValid)
			{
				Logger.d(
					"TornetroGCM: ",
					"GCM tokens changed, will send to server. RegId:",
					sentRegistrationId,
					"->",
					regId,
					" InstanceId:",
					sentInstanceId,
					"->",
					instanceIdValue);

				sendRegistrationToBackend(regId, instanceIdValue);
			}
		}
		catch (IOException ex)
		{
			// Rethrown so the surrounding retry sees the failure.
			Logger.w(Logger.LOG_GCM, ex, "TornetroGCM: ", "error registering Tornetro SDK for GCM, will retry");

			throw ex;
		}
	}

	
	/**
	 * Sends the registration ID to backend
	 *
	 */
	private void sendRegistrationToBackend(final String regId, final String instanceId)
	{
	    	// Built once and reused by every POST attempt below.
	    	final Map<String, String> pairs = new ArrayMap<>();
			pairs.put("userId", userSession.getDeviceId());
			pairs.put("packageName", appInfo.getValue());
			pairs.put("instanceId", instanceId);
			pairs.put("regId", regId);
			pairs.put("push", "GCM");
			
	    // The send waits until ServiceMapManager invokes this callback, registered with
	    // Repeats.ONCE.
	    serviceMap.register(
	    		StateNotifier.Repeats.ONCE,
	    		new ICallback() {
	    	
	    	public void onResult(Void result)
	    	{	    		
	    		RetryHelper retryHelper = new RetryHelper(taskExecutor, Logger.getInstance(), 2000);
	    		retryHelper.run(15, new RetryHelper.RetryCallback() {
	
					@Override
					public boolean attempt() throws Exception {
			    		Logger.d("TornetroGCM: ", "sendRegistrationIdToBackend", regId);

			    		try {
							ServiceMapManager.ServiceEndpoint gcmRegisterService = serviceMap.getService("REGISTER");
							// 120000 is passed for both timeout arguments, with no compression.
							ResponseData webResponse = webClient
									.postParams(
											gcmRegisterService.url,
											pairs,
											120000, 120000, HttpUtil.CompressionMode.NONE);
				
							if (webResponse.getResponseCode() == 200) {
								Logger.d("TornetroGCM: ", "registration process complete- regId successfully sent to server");
								
								// Saved only on HTTP 200, so this token becomes the baseline that
								// the next registerInstance compares against.
								registrationStore.saveRegistration(regId, instanceId);
								
								return true;
							}
							else
							{
								Logger.w(Logger.LOG_GCM,
									"TornetroGCM: sendRegistrationIdToBackend got response code",
									webResponse.getResponseCode(),
									" from REGISTER service");
								
								return false;
							}
						}
						catch (ServiceMapManager.ServiceLookupException | IOException e)
						{
							Logger.w(Logger.LOG_GCM, 
									e,
									"TornetroGCM: sendRegistrationIdToBackend failed due to problem with service map, will try again");

							return false;
						}
			    	}
					
					@Override
					public void onFinished() {}
					
					@Override
					public void onFailure(Throwable lastThrown) {
			    		if (lastThrown != null)
			    		{
			    			Logger.e(
									lastThrown,
									"TornetroGCM: ",
									"sendRegistrationIdToBackend failed due to problem with service map after all tries");
			    		}
			    		else
			    		{
			    			Logger.e(
									"TornetroGCM: ",
									"sendRegistrationIdToBackend failed without exception thrown, due to inability to get service map after all tries ");
			    		}
					}
		    		
					@Override
					public String getName() {
						return "GCM_sendRegistrationIdToBackend";
					}});
	    	}

			@Override
			public void callback(Object result)
			{
				// Adapts the untyped callback to onResult; the result value is not used.
				onResult((Void) result);
			}});
	}
}
