/*
 * Starts and binds a local PrirerelService, forwards SDK calls to it, and passes its results and
 * errors to one registered events receiver. The constructor builds the service intent from the
 * manifest's com.prirerel.ApiKey meta-data or from a caller-given action and key, starts and binds
 * the service, and clears the saved stopped flag. Until onServiceConnected hands over the service,
 * most calls that change state are queued as DelayedTask entries and replayed in order by
 * onConnected, while queries return null or an empty string. stopService and the stopped flag in
 * shared preferences let StartupReceiver decide whether to relaunch the service.
 */
package com.prirerel.woorldssdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.prirerel.woorldssdk.client.ExtendedData;
import com.prirerel.woorldssdk.client.PrirerelData;
import com.prirerel.woorldssdk.server.Segment;
import com.prirerel.woorldssdk.server.StateChangeData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PrirerelSDK {
	
	private static String TAG = "PrirerelSDK";
	
	private Context mContext;
    private PrirerelService mPrirerelService;	
	private PrirerelEventsReceiver mPrirerelEventsReceiver;
	/**
	 * Holds calls made before the service binds, in call order; the list is emptied only after
	 * onConnected replays them.
	 */
	private List<DelayedTask> mDelayedTasks = new ArrayList<DelayedTask>();


	public static long PRIREREL_SDK_VERSION = 17L;
	public static long PRIREREL_SDK_IMPLEMENTATION_VERSION = 1174L;
	public static long PRIREREL_SDK_TIMESTAMP = 1438026106642L;


	public final static String PRIREREL_PREFERENCES = "PrirerelPreferences";
	/**
	 * Preference key read by isServiceStopped: stopService sets it to true, and the constructor
	 * resets it to false each time it binds the service.
	 */
	private final static String SERVICE_STOPPED = "serviceStopped";



	public static String DATA_HASHMAP_EXTRA = "hashmap"; 		

	/**
	 * Holds one queued call: taskName selects the method in executeDelayedTasks, and taskData and
	 * taskData2 hold its first and second arguments, which are cast back to their types on replay.
	 */
	class DelayedTask{
		public String taskName;
		public Object taskData;
		public Object taskData2;
	}
	
	public interface ServiceBoundReceiver{
		void serviceBound();
	}

	public interface PrirerelEventsReceiver {
		void prirerelDataUpdated(PrirerelData woorldData);
		void prirerelError(String errorString);
	}
	
	public interface PrirerelExtendedEventsReceiver extends PrirerelEventsReceiver{
		void prirerelExtendedDataUpdated(ExtendedData prirerelExtendedData); 
		
	}
	
	private PrirerelSDK(Context context, Intent intent) {
		mContext = context;	
		Log.i(TAG, "Context class: " + mContext.getClass().getName());		
		Log.i(TAG, "Trying to start service");
		// With no intent, nothing is started or bound; setting mConnection to null makes destroy
		// skip unbindService for a connection that was never bound.
		if (intent == null) { // no SDK key: createIntentManifest said why
			mConnection = null;
			return;
		}
		context.startService(intent);

		Log.i(TAG, "Binding service (packageName:" + mContext.getPackageName() + ")");
		// BIND_AUTO_CREATE creates the service if needed, and the earlier startService keeps it
		// running after this client unbinds.
		mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		mContext.getSharedPreferences(PRIREREL_PREFERENCES, 0).edit().putBoolean(SERVICE_STOPPED, false).commit();
	}
		
	public PrirerelSDK(Context context) {
		this(context, createIntentManifest(context));
	}

	// use PrirerelSDK(context,implicitIntent,sdkKey)
	public PrirerelSDK(Context context, String sdkKey) {
		Log.i(TAG, "its not shadowing");
	}

	public PrirerelSDK(Context context, String action,String sdkKey) {
		this(context, createIntentImplicit(action,sdkKey));
	}

	private static Intent createIntentImplicit(String action,String sdkKey){
			Intent intent = new Intent(action);
			intent.putExtra("sdkKey", sdkKey);
			return intent;
	}

	/**
	*
	*  using AndroidManifest key "com.prirerel.ApiKey" to configure service.
	*/
	private static Intent createIntentManifest(Context context) {
		// Returns null when the package has no meta-data or lacks the key. If getApplicationInfo
		// throws NameNotFoundException, intent is still null, so null is returned after the stack
		// trace is printed.
		Intent intent = null;
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			if (null == bundle){
				Log.e(TAG,"error finding meta data for this package: " + context.getPackageName());
				return null;
			}
			intent = new Intent(context, PrirerelService.class);
			String sdkKey = bundle.getString("com.prirerel.ApiKey");
			if (null == sdkKey){
				Log.e(TAG,"com.prirerel.ApiKey undefined in AndroidManifst.xml");
				return null;
			}
			intent.putExtra("sdkKey", sdkKey);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return intent;
	}
	
	/**
	 * Starts the service without binding, for callers that hold no SDK instance; nothing happens
	 * when the manifest key is missing.
	 */
	public static void startService(Context context){
		Intent intent = createIntentManifest(context);
		if (intent != null) {
			context.startService(intent);
		}
	}
	
	@SuppressWarnings("unchecked")
	public void destroy() {
		// There should have a subscriber and provider (service) that remove that entry also.
		Log.i(TAG, "Unregistering prirerel service packageName:" + mContext.getPackageName() + ")");
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("className", mContext.getClass().getName());
		
		// The close event reaches the service only while it is still bound, so it is sent before
		// unbinding.
		appStateChange(StateChangeData.State.close, data);
		
		// Cleared before unbinding so that no later callback from the service reaches the old
		// receiver.
		mPrirerelEventsReceiver = null;

		if (null != mConnection) {
			Log.i(TAG, "Unbinding service (packageName:" + mContext.getPackageName() + ")");
			mContext.unbindService(mConnection);
		    mPrirerelService = null;
		}
	}
	
	/**
	 * Runs once mPrirerelService is set: it reports the app open, replays queued calls in the
	 * order they were made, asks the service to push its current data and refresh, and finally
	 * notifies a receiver that also implements ServiceBoundReceiver.
	 */
	public void onConnected(){
		Log.i(TAG, "Service connected (" + mContext.getPackageName() + ")");	
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("className", mContext.getClass().getName());
		
		// if this counts as an app open 
		appStateChange(StateChangeData.State.open, data);
		executeDelayedTasks();
		mPrirerelService.fireExistingData();
		mPrirerelService.refreshWifiData();

		if (null != mPrirerelEventsReceiver && mPrirerelEventsReceiver instanceof ServiceBoundReceiver){
			ServiceBoundReceiver serviceBoundReceiver = (ServiceBoundReceiver) mPrirerelEventsReceiver;
			serviceBoundReceiver.serviceBound();				
		}
	} 
	
	/**
	 * When called from onServiceConnected, each replayed call finds mPrirerelService set and goes
	 * straight to the service instead of queueing again. The switch skips unknown task names, and
	 * the list is cleared once after the loop. For example, track("a", m) followed by
	 * identify("u") before binding replays as track, then identify.
	 */
	private void executeDelayedTasks(){
		for (DelayedTask task:mDelayedTasks){
			Log.i(TAG,"Executing delayed task: " + task.taskName);
			switch (task.taskName) {
				case "enableLog":
					enableLog();
					break;
				case "disableLog":
					disableLog();
					break;
				case "track":
					track((String)task.taskData, (HashMap)task.taskData2);
					break;
				case "campaignTrack":
					campaignTrack((String)task.taskData, (String)task.taskData2);
					break;
				case "identify":
					identify((String)task.taskData);
					break;
				case "setEnvironment":
					setEnvironment((String)task.taskData);
					break;
				case "setNotification":
					setNotification((Boolean)task.taskData);
					break;
			}
		}
		mDelayedTasks.clear();
	}
	
	/**
	 * Returns null while unbound; this request is not queued.
	 */
	public String[] getEnvironments(){
		if (null != mPrirerelService){
			return mPrirerelService.getEnvironments();
		}
		// todo: shoud create pending request
		return null;
	}
	
	public void setEnvironment(final String environment){
		if (null != mPrirerelService){
			mPrirerelService.setEnvironment(environment);
		}else{
			// The anonymous subclass's initializer fills the task fields from the final parameter;
			// every queueing method here uses the same pattern.
			mDelayedTasks.add(new DelayedTask(){{taskName="setEnvironment"; taskData=environment;}});
		}
	}

	public void setNotification(final Boolean enable){
		Log.i(TAG, "Setting notification: " + enable);
		if (null != mPrirerelService){
			Log.i(TAG, "Remote service bound, setting notification: " + enable);			
			mPrirerelService.setNotification(enable);
		}else{
			mDelayedTasks.add(new DelayedTask(){{taskName="setNotification"; taskData=enable;}});
		}
	}
	
	// Setup the callback for when data is received from the service
	private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className,
                IBinder service) {
            PrirerelService.PrirerelServiceBinder binder = (PrirerelService.PrirerelServiceBinder) service;
            
            // The service is stored before onConnected runs, because every method called there,
            // including the replayed tasks, checks mPrirerelService.
            mPrirerelService = binder.getService();
            mPrirerelService.setClient(PrirerelSDK.this);
            onConnected();	       
        }

        public void onServiceDisconnected(ComponentName className) {
            Log.e(TAG, "Service has unexpectedly disconnected");
            // From here on, calls queue again or return null until a new connection arrives and
            // onConnected replays the queue.
            mPrirerelService = null;
       }
	};

	// Sets the callback destination for prirerel events
	public void registerPrirerelEvents(PrirerelEventsReceiver recieverArg) {
		Log.i(TAG,"Registering for Wooorlds Events");
		// Only one receiver is kept, and a later call replaces the earlier one. Its type decides
		// which extra callbacks fire: ServiceBoundReceiver gets serviceBound, and
		// PrirerelExtendedEventsReceiver gets extended data.
		mPrirerelEventsReceiver = recieverArg;
	}
	
	public void refreshPrirerelDataNow(){
		if (null != mPrirerelService){
			mPrirerelService.refreshWifiData();
		}
	}
	
    public void firePrirerelDataEvent(PrirerelData prirerelData) {    	
    	if (null != mPrirerelEventsReceiver ){
			mPrirerelEventsReceiver.prirerelDataUpdated(prirerelData);    		
    	}
    }

    public void firePrirerelExtendedDataEvent(ExtendedData prirerelExtendedData) {    	
    	// A receiver that implements only PrirerelEventsReceiver never gets extended data.
    	if (null != mPrirerelEventsReceiver && mPrirerelEventsReceiver instanceof PrirerelExtendedEventsReceiver){
			PrirerelExtendedEventsReceiver extendedReciever = (PrirerelExtendedEventsReceiver) mPrirerelEventsReceiver;
			extendedReciever.prirerelExtendedDataUpdated(prirerelExtendedData);    		
    	}    	
    }

    public void prirerelError(String errorString){
    	if (null != mPrirerelEventsReceiver){
    		mPrirerelEventsReceiver.prirerelError(errorString);
    	}
    }

    public PrirerelData getPrirerelData() {
    	if (null != mPrirerelService){
    		return mPrirerelService.getPrirerelData();    		
    	}
    	// TODO throw unpacking exception
    	return null;
    }
    
    public ExtendedData getPrirerelExtendedInfo(){
    	if (null != mPrirerelService){
    		return mPrirerelService.getPrirerelExtendedData();    		
    	}
    	// TODO throw unpacking exception
    	return null;
    
    }
    
	public void identify(final String identity){
		if (null != mPrirerelService){
			mPrirerelService.identify(identity);
		}else{
			mDelayedTasks.add(new DelayedTask(){{taskName="identify"; taskData=identity;}});
			Log.i(TAG,"Could not set identity, setting delayed request with userId: " +identity);
		}
	}

	@SuppressWarnings("unchecked")
	public void track(final String key,final HashMap<String,Object> data){
		if (null != mPrirerelService){
			mPrirerelService.track(key, data);
		}else{
			Log.i(TAG,"Delaying track: "+key + " data: " + data);
			mDelayedTasks.add(new DelayedTask(){{taskName="track"; taskData=key; taskData2=data;}});
		}
	}

	/**
	 * Not queued: open and close events made while the service is unbound are dropped.
	 */
	private void appStateChange(final StateChangeData.State state, final HashMap<String,Object> data){
		if (null != mPrirerelService){
			mPrirerelService.appStateChange(state, data);
		}
	}

	public void setCustomData(final String namespace, final String key, final HashMap<String,Object> data){
		if (null != mPrirerelService){
			// Dropped, not queued, while the service is unbound.
			mPrirerelService.setCustomData(namespace,key,data);
		}
	}

	public List<Segment> getSegmentations(final String campaignId){
		
		// The segment track is sent, or queued when unbound, before the lookup; while unbound the
		// result is null.
		campaignTrack(campaignId,"segment");

		if (null != mPrirerelService){
			return mPrirerelService.getSegmentations();
		}
		return null;
	}
	
	public String getCampaign(){
		if (null != mPrirerelService){
			// track the campaign after it is used
			// so if you want track that the campaign was used you need to call if after getting the result
			String campaignId = mPrirerelService.getCampaign();
			// The track is sent only after the campaign is fetched. While unbound, the method
			// returns an empty string and queues nothing.
			campaignTrack(campaignId,"campaign");
			return campaignId;
		}
		return "";
	}
	
	public void trackDownload(String campaignId){
		campaignTrack(campaignId,"download");
	}

	public void trackInstall(String campaignId){
		campaignTrack(campaignId,"install");
	}
 
	public void trackClick(String campaignId){
		campaignTrack(campaignId,"click");
	}
	
	public void trackAction(String campaignId){
		campaignTrack(campaignId,"action");
	}

	private void campaignTrack(final String campaignId, final String action){
		if (null != mPrirerelService){
			mPrirerelService.campaignTrack(campaignId, action);
		}else{
			Log.i(TAG,"Could not send campaignTrack campaignId: " + campaignId + " action: " + action + " service not connected. delaying");
			mDelayedTasks.add(new DelayedTask(){{taskName="campaignTrack"; taskData=campaignId; taskData2=action;}});
		}

	}
	
	public void stopService() {
		// should only stop the service that the has been started by this current instance
		
		if (null != mPrirerelService){
			Log.i(TAG, "Stopping prirerel service");
			// The flag is stored before stopSelf so StartupReceiver skips the relaunch; while
			// unbound, neither step happens.
			mContext.getSharedPreferences(PRIREREL_PREFERENCES, 0).edit().putBoolean(SERVICE_STOPPED, true).commit();
			mPrirerelService.stopSelf();
		}else{
			Log.w(TAG, "Service is not bound, cannot stop service");
		}
	}
	
	public void enableLog(){
		if (null != mPrirerelService){
			Log.i(TAG, "Enabling log");
			mPrirerelService.enableLog();	
		}else{
			Log.i(TAG, "Could not enable log, service not bound, delaying task");
			mDelayedTasks.add(new DelayedTask(){{taskName="enableLog";}});
		}
	}	

	public void disableLog(){
		if (null != mPrirerelService){
			Log.i(TAG, "Disabling log");
			mPrirerelService.disableLog();	
		}else{
			Log.i(TAG, "Could not disable log, service not bound, delaying task");
			mDelayedTasks.add(new DelayedTask(){{taskName="disableLog";}});
		}
	}
	
	public void sendLog(){
		if (null != mPrirerelService){
			// Dropped while the service is unbound.
			mPrirerelService.sendLog();
		}
	}
	
	public static boolean isServiceStopped(Context context) {
		// Defaults to false, so the service counts as not stopped when the flag was never written.
		return context.getSharedPreferences(PRIREREL_PREFERENCES, 0).getBoolean(SERVICE_STOPPED, false);
	}
	
}
