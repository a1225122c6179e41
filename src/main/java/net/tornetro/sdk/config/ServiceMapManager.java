/*
 * Keeps a map from service names to URL templates, parsed from JSON downloaded from sdkInfo.appId
 * and cached in preferences with its download time. startRefresh, on a new thread, drops the
 * cached copy after an SDK upgrade or loads it otherwise, then downloads again when needed.
 * getService looks a name up, downloading on the caller's thread if no map is held, and expands
 * the template with formatters into a ServiceEndpoint. The map is replaced whole under lock, never
 * edited in place.
 */
package net.tornetro.sdk.config;

import android.content.SharedPreferences;
import android.support.v4.util.SimpleArrayMap;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.tornetro.sdk.config.template.TemplateFormatter;
import net.tornetro.sdk.utils.Logger;
import net.tornetro.sdk.utils.PermissionsTester;
import net.tornetro.sdk.utils.ResponseData;
import net.tornetro.sdk.utils.TornetroPreferences;
import net.tornetro.sdk.utils.callbacks.StateNotifier;
import net.tornetro.sdk.utils.threads.ThreadManager;
import net.tornetro.sdk.utils.versions.SdkVersionTracker;
import net.tornetro.sdk.utils.versions.UpgradeState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import net.tornetro.sdk.config.template.DefaultTemplate;
import net.tornetro.sdk.utils.HttpUtil;

@Singleton
public class ServiceMapManager extends StateNotifier<Void> {
	
	@Inject TornetroPreferences prefs;
	@Inject HttpUtil httpUtils;
	@Inject DefaultTemplate systemParams;
	@Inject SdkInfo sdkInfo;
	@Inject ThreadManager threads;
	@Inject PermissionsTester permissionsTester;
	@Inject SdkVersionTracker sdkVersionHelper;
	
	public static final long cacheTimeoutSeconds = TimeUnit.MINUTES.toSeconds(20);
	
	/**
	 * Null until a parse succeeds, and again after clearCache; reads and swaps of the reference go
	 * through lock.
	 */
	private SimpleArrayMap<String, ServiceTemplate> serviceTemplates = null;
	private final Object lock = new Object();
	
	@Inject public ServiceMapManager(){
	}
	
	public void startRefresh(){
		threads.runInNewThread(new Runnable() { 
			@Override public void run() { 
	    		try {
					String MECHANISM_TAG = "SERVICE_MAP";
					// After an upgrade the stored JSON is removed rather than parsed, so nothing
					// is loaded from preferences on this pass.
					if(sdkVersionHelper.getState(MECHANISM_TAG) == UpgradeState.Upgrade)
					{
						Logger.i(Logger.LOG_GENERAL, "Servicemap: Tornetro SDK version upgraded-> deleting serviceMap");
						
						SharedPreferences.Editor editor = prefs.edit();
						editor.remove("PREF_SERVICE_MAP");						
			
						sdkVersionHelper.recordVersion(MECHANISM_TAG, editor);
					}
					else
					{
						sdkVersionHelper.recordVersion(MECHANISM_TAG, null);
						
						loadCachedServices();	
					}	
	    			
				} catch (JSONException e) {
					Logger.e(e);
				}
	    		// DEV runs use cacheTimeoutSeconds, 1200 seconds; all others wait 72 hours, 259200
	    		// seconds.
	    		long intervalInSeconds =  (sdkInfo.runEnv == SdkInfo.RUN_ENV.DEV)
	    				? cacheTimeoutSeconds
	    				: TimeUnit.HOURS.toSeconds(72);

	    		// a stored map older than the interval is fetched again
	    		if(! isDone() || System.currentTimeMillis() - prefs.getLong("PREF_SERVICE_MAP_TIME", 0L) > TimeUnit.SECONDS.toMillis(intervalInSeconds))
	    		{
		    		// Example: outside DEV, a map stored 73 hours ago is older than 72 hours, so a
		    		// download runs; a missing time reads as 0, making the age the whole epoch
		    		// time, so a download always runs.
		    		try {
						fetchServices();		    			
					} catch (JSONException e) {
						Logger.e(e);
					} catch (IOException e) {
						Logger.w(Logger.LOG_GENERAL, e);
					}
	    		}

	    		permissionsTester.isPermissionGranted("android.permission.RECEIVE_BOOT_COMPLETED");
			}
		});
	}

	/**
	 * Dropping the reference makes the next getService download the map again on the caller's
	 * thread.
	 */
	public void clearCache(){
		serviceTemplates = null;
		prefs.remove("PREF_SERVICE_MAP");
	}
	
	public void onStop(){	}

	private ServiceEndpoint resolveService(String serviceKey, TemplateFormatter ... params) throws ServiceLookupException {
		String error;
		try {
			// If this download gets a status of 300 or more, the map stays null and the lookup
			// below throws, which is reported as not initialized.
			if(serviceTemplates == null)
				fetchServices();

			ServiceTemplate template;
			synchronized(lock){
				template = serviceTemplates.get(serviceKey);
			}
			if(template != null){
				// Formatters run in the order given; a result that is not a valid URL throws
				// MalformedURLException, also reported as not initialized.
				return template.buildUrl(params);
			}

			error = "Service map does not contain requested key \"" + serviceKey + "\"";
		} catch (Exception e){
			throw new ServiceLookupException(serviceKey, "Service map is not initialized properly", e);
		}
		// Thrown outside the try, so the missing-key message is not replaced by the generic one.
		throw new ServiceLookupException(serviceKey, error);
	}


	public ServiceEndpoint getService(String serviceKey, TemplateFormatter customParams) throws ServiceLookupException {
		// systemParams expands the template first, then customParams works on its output.
		return resolveService(serviceKey, systemParams, customParams);
	}

	public ServiceEndpoint getService(String serviceKey) throws ServiceLookupException {
		return resolveService(serviceKey, systemParams);
	}

	protected Void nullResult(){
		return null;
	}
	
	private void loadCachedServices() throws JSONException{
		String jsonFromPrefs = prefs.getString("PREF_SERVICE_MAP");
		boolean dataExistsLocally = jsonFromPrefs != null;
		Logger.d("Servicemap: dataExistsLocally ?",dataExistsLocally);
		if(dataExistsLocally)
			parseServices(jsonFromPrefs);		
	}
	
	
	public void fetchServices() throws JSONException, IOException{
		Logger.d("Servicemap: loadServicesFromNetwork");
		URL endpoint = new URL(sdkInfo.appId);
		ResponseData webResponse = httpUtils.download(endpoint, (HttpUtil.DownloadListener) null);

		// Any code below 300 counts as success; other responses leave the map, the stored copy and
		// its time unchanged and throw nothing.
		if(webResponse.getResponseCode() < 300){
			byte[] bytes = webResponse.content;
			String json = new String(bytes, "UTF-8");
			
			// Parsing comes before storing, so JSON that fails to parse is never cached and its
			// time is not recorded.
			parseServices(json);
			prefs.putString("PREF_SERVICE_MAP", json);
			prefs.putLong("PREF_SERVICE_MAP_TIME", System.currentTimeMillis());
		} 
	}
	
	private void parseServices(String servicesJson) throws JSONException{
		JSONObject serviceMap = new JSONObject(servicesJson);

		SimpleArrayMap<String, ServiceTemplate> services = new SimpleArrayMap<String, ServiceTemplate>();
		
		JSONArray servicesArray = serviceMap.optJSONArray("services");
		// A valid JSON object without a services array is rejected, and the current map is kept.
		if(servicesArray == null){
			throw new JSONException("Servicemap: 'services' field does not exist in Servicemap. Captive portal perhaps?");
		}
		for(int i = 0; i < servicesArray.length(); i++){
			JSONObject serviceJson = servicesArray.optJSONObject(i);
			// Entries that are not objects, or that lack name or url, are skipped rather than
			// failing the whole map.
			if(serviceJson == null)
				continue;
			String name = serviceJson.optString("name", null);
			String url = serviceJson.optString("url", null);

			if(name == null || url == null)
				continue;

			// A missing interval is stored as -1 and passed on to ServiceEndpoint.reloadInterval.
			int interval = serviceJson.optInt("reload_interval_sec", -1);

			ServiceTemplate serviceTemplate = new ServiceTemplate(url, interval);
			Logger.d("Servicemap: found service", name, "at", url);
			// A repeated name replaces the earlier entry, so the last one in the array wins.
			services.put(name, serviceTemplate);
		}
		
		Logger.d("Servicemap: setServices", services);
		// The fully built map is swapped in at once, so readers see either the old set or the new
		// one, and complete() runs only afterwards.
		synchronized(lock){
			serviceTemplates = services;
		}
		complete();
	}
	
	
	@SuppressWarnings("static-method")
	@Override
	protected Void getState() { return nullResult(); }
	
	
	static class ServiceTemplate {
		private final String url;
		private final Integer interval;

		ServiceTemplate(String url, Integer intervalInSeconds){
			this.url = url;
			this.interval = intervalInSeconds;
		}

		public ServiceEndpoint buildUrl(TemplateFormatter ... paramsParsers) throws MalformedURLException {
			String s = url;
			for (TemplateFormatter params : paramsParsers) {
				s = params.format(s);
			}
			URL url = new URL(s);
			ServiceEndpoint serviceUrl = new ServiceEndpoint(url, interval);
			return serviceUrl;
		}
	}


	public static class ServiceEndpoint {
		public final URL url;
		public final Integer reloadInterval;
		public ServiceEndpoint(URL url, Integer interval){
			this.url =  url;
			this.reloadInterval = interval;
		}
	}

	/**
	 * The message is the key in brackets followed by the detail, e.g. "[x]: Service map is not
	 * initialized properly".
	 */
	public static class ServiceLookupException extends Exception{
		public final String serviceKey;
		public ServiceLookupException(String serviceKey, String detailMessage){
			super(formatMessage(serviceKey, detailMessage));
			this.serviceKey = serviceKey;
		}
		ServiceLookupException(String serviceKey, String detailMessage, Throwable throwable) {
			super(formatMessage(serviceKey, detailMessage), throwable);
			this.serviceKey = serviceKey;
		}

		private static String formatMessage(String serviceKey, String detailMessage){
			return "[" + serviceKey + "]: " + detailMessage;
		}
	}
}
