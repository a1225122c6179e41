/*
 * Reads SDK startup settings from an external content provider, when one is installed, and applies
 * them to SdkInfo, the logger, the feed bucket and the service map URL template. The provider row
 * holds a JSON string and a Base64 signature, and the settings are used only if
 * CertificateVerifier accepts the pair. The last applied JSON is kept in preferences. A change in
 * mode, service map URL or extra policy parameters then resets the transmit scheduler, the service
 * map or the policy. When no provider exists, any stored settings are dropped and those caches
 * reset. load always ends by formatting the URL template into sdkInfo.appId.
 */
package net.tornetro.sdk.config;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.tornetro.sdk.config.template.DefaultTemplate;
import net.tornetro.sdk.network.TransmitScheduler;
import net.tornetro.sdk.utils.Logger;
import net.tornetro.sdk.utils.ObjectEquality;
import net.tornetro.sdk.utils.TornetroPreferences;

import org.json.JSONObject;

@Singleton
public class SpotConstantsLoader {
	@Inject Context context;
	@Inject PackageManager packageManager;
	@Inject SdkInfo sdkInfo;
	@Inject DefaultTemplate systemParams;
	@Inject TornetroPreferences prefs;
	@Inject PolicyManager policy;
	@Inject ServiceMapManager serviceMap;
	@Inject TransmitScheduler transmitScheduler;
	
	public static final Uri CONSTANTS_URI = Uri
			.parse("content://net.tornetro.spot/constants");
	
	/**
	 * True only after the last load found a provider row whose signature verified. It is still
	 * true if applying the JSON then threw, because it is set after that catch.
	 */
	public boolean constantsReady = false;

	@Inject
	public SpotConstantsLoader() {
	}

	public void load() {
		boolean constantsInitialized = false;
		// A null result sends load to the else branch, which clears any persisted settings.
		ProviderInfo providerInfo = packageManager.resolveContentProvider("net.tornetro.spot", 0);
		final boolean externalModeProviderAvailable = providerInfo != null;
		// The {PACKAGE_NAME} and {SDK_VERSION} placeholders are passed to systemParams.format at
		// the end of load.
		String serviceMapTemplate = "https://config.example/api/servicemap?package={PACKAGE_NAME}&sdk_ver={SDK_VERSION}&ssl=1";
		try {
			// the app's net.tornetro.ServiceMapUrl meta-data, else the default above
			Bundle metaData = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
			if (metaData != null) {
				serviceMapTemplate = metaData.getString("net.tornetro.ServiceMapUrl", serviceMapTemplate);
			}
		} catch (PackageManager.NameNotFoundException e) { }
		
		if (externalModeProviderAvailable) {
			Log.d("SdkStartup", "externalModeProviderAvailable found");
			ContentResolver contentResolver = context.getContentResolver();
			// Asks for row 1 of the constants URI with two columns, read below as values at index
			// 0 and signature at index 1.
			Uri URI = Uri.withAppendedPath(CONSTANTS_URI, String.valueOf(1));
			Cursor cursor = null;
			
			try {
				cursor = contentResolver.query(URI, new String[] { "values", "signature" }, null, null, null);
			} catch (Throwable t) {
				Log.e("SdkStartup", "error querying content provider", t);
			}
			if (cursor == null) {
				Log.w("SdkStartup", "cursor returned from mode provider is NULL");
			}

			// An empty cursor is closed and set to null here so the next check skips it, which
			// keeps the cursor closed on every path.
			if (cursor != null && !cursor.moveToFirst()) {
				cursor.close(); // no rows
				cursor = null;
			}
			if (cursor != null && cursor.moveToFirst()) {
				String values = null;
				boolean isVerified;
				try {
					values = cursor.getString(0);
					final String signatureEncoded64 = cursor.getString(1);
					// Flag 0 is Base64.DEFAULT. A malformed string throws and is treated by the
					// catch as a failed verification.
					final byte[] signature = Base64.decode(signatureEncoded64, 0);
					CertificateVerifier verifier = new CertificateVerifier();
					isVerified = verifier.verify(values, signature);
				} catch (Exception e) {
					// exception encountered when attempting to get certificate instance
					Log.e("SdkStartup", "Signature verification failed", e);
					isVerified = false;
				} finally {
					cursor.close();
				}
				Log.d("SdkStartup", "signature verification " + (isVerified ? "passed" : "failed"));
				if(isVerified) {
					try {
						JSONObject spot = new JSONObject(values);
						
						String prevSpotStr = prefs.getString("pref_spot");
						// Compares the raw JSON text with the last applied copy. On a first run
						// with nothing stored, it counts as modified, and prevSpot is an empty
						// object, so every previous value reads as null or empty.
						boolean isModified = !TextUtils.equals(values, prevSpotStr);
						
						if(isModified) {
							Log.d("SdkStartup", "MODE-SET modification found");
						}
						JSONObject prevSpot;
						if(isModified && prevSpotStr != null) {
							prevSpot = new JSONObject(prevSpotStr);
						} else {
							prevSpot = new JSONObject();
						}
						
						
						final String modeString = spot.optString("mode", null);
						if (modeString != null) {
							// valueOf throws for a name not in RUN_ENV. The outer catch then skips
							// every later setting.
							SdkInfo.RUN_ENV newMode = SdkInfo.RUN_ENV.valueOf(modeString);
							Log.d("SdkStartup", "MODE-SET run environment to " + newMode);
							sdkInfo.setRunEnv(newMode);
						}
						
						if(isModified) {
							final String prevMode = prevSpot.optString("mode", null);
							// The transmit schedule and service map are reset only when mode
							// differs from the previous copy, including when it was added or
							// removed.
							if(!ObjectEquality.safeEquals(prevMode, modeString)) {
								transmitScheduler.reset();
								serviceMap.onStop();
							}
						}
						
						final String serviceMapTemplateFromExternalProvider = spot.optString("serviceMapUrl", null);
						if(serviceMapTemplateFromExternalProvider != null) {
							Log.d("SdkStartup", "MODE-SET SERVICE_MAP_URL to " + serviceMapTemplateFromExternalProvider);
							serviceMapTemplate = serviceMapTemplateFromExternalProvider;
						}
						if(isModified) {
							final String prevServiceMapTemplateFromExternalProvider = prevSpot.optString("serviceMapUrl", null);
							if (!TextUtils.equals(serviceMapTemplateFromExternalProvider, prevServiceMapTemplateFromExternalProvider)) {
								serviceMap.clearCache();
								Log.d("SdkStartup", "MODE-SET change found - service map cleared");
							}
						}
						
						// -1 means the key is absent. Any other number is used as an index into
						// LogLevel.values(), so an out-of-range number throws and skips the
						// remaining settings.
						Integer logLevelInt = spot.optInt("logLevel", -1);
						if(logLevelInt != -1) {
							Logger.logLevel = Logger.LogLevel.values()[logLevelInt];
							Log.d("SdkStartup", "MODE-SET Logger.logLevel to " + Logger.logLevel);
						}
						
						final String feedBucketOverride = spot.optString("overrideFeedBucket", null);
						if(feedBucketOverride != null) {
							Log.d("SdkStartup", "MODE-SET SERVICE_MAP_URL to " + feedBucketOverride);
							FeedBucketConfig.setFeedBucketOverride(feedBucketOverride);
						}
						
						// These flags are reassigned on every verified load, so a key missing from
						// the JSON sets them back to false.
						sdkInfo.debugEnabled = spot.optBoolean("disableRoamingProtection", false);
						if(sdkInfo.debugEnabled) {
							Log.d("SdkStartup", "MODE-SET Roaming Protection disabled!!");
						}
						
						sdkInfo.loggingEnabled = spot.optBoolean("enableJpeg", false);
						if(sdkInfo.loggingEnabled) {
							Log.d("SdkStartup", "MODE-SET JPEG Watermark enabled!!");
						}
						
						// An empty string means no extra parameters. A change from the previous
						// copy triggers notifyPolicyChanged below.
						sdkInfo.overrideUrl = spot.optString("policyAdditionalParams", "");
						if(!"".equals(sdkInfo.overrideUrl)) {
							Log.d("SdkStartup", "MODE-SET Policy additional params " + sdkInfo.overrideUrl);
						}
						
						if(isModified) {
							String prevUrl = prevSpot.optString("policyAdditionalParams", "");
							if(!TextUtils.equals(sdkInfo.overrideUrl, prevUrl)) {
								policy.notifyPolicyChanged();
								Log.d("SdkStartup", "MODE-SET change found - policy cleared");
							}
						}
						
						// Saved last, so a run that throws earlier keeps the old copy and detects
						// the same change again on the next load.
						if(isModified) {
							prefs.putString("pref_spot", values);
						}
						
					} catch (Exception e) {
						Log.e("SdkStartup", "sdk info read error", e);
					}
					constantsInitialized = true;
				} // if signature verified
			} // else, we got no cursor or moveToFirst failed
		} else {
			// we don't have the provider, if we have state persisted, reset to defaults
			String prevSpotStr = prefs.getString("pref_spot");
			// Resets happen once. After the stored copy is removed, later loads without a provider
			// find nothing to clear.
			if(prevSpotStr != null) {
				prefs.remove("pref_spot");
				serviceMap.clearCache();
				policy.notifyPolicyChanged();
			}
		}
		
		constantsReady = constantsInitialized;
		// Runs on every path, using the provider's serviceMapUrl if verified settings supplied
		// one, otherwise the meta-data value or the built-in default.
		sdkInfo.appId = systemParams.format(serviceMapTemplate);
		if(!constantsInitialized) {
			// Without verified settings, setRunEnv is called with the environment already held, so
			// whatever it derives from the environment is still applied.
			sdkInfo.setRunEnv(sdkInfo.runEnv);
		}
		
	}
}
