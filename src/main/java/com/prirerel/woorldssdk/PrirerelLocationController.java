/*
 * Registers a network-provider location listener on construction and keeps one LocationData object
 * up to date from its callbacks until destroy removes the listener. Each callback writes into that
 * same object and then passes it to the subclass's onLocationUpdate, so the subclass always gets
 * the full current state rather than just the change. getLocationData returns that same object, so
 * callers and the subclass share its state.
 */
package com.prirerel.woorldssdk;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.prirerel.woorldssdk.client.LocationData;

import java.util.HashMap;

/**
 * Listens to network location updates and reports them through onLocationUpdate.
 */
public abstract class PrirerelLocationController {

	private static String TAG = "PrirerelLocationController"; 
	
	final Context mContext;
	LocationManager mLocationManager;
		
	LocationData mLocationData;
	
	Boolean mEnabled;
	
	enum LocationPermission {
		None, 
		Coarse,
		Fine
	};

	public PrirerelLocationController(Context context) {
		mContext = context;
		mLocationData = new LocationData();
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE); 		 

		// update location every five minute
        try {
			// The minimum time is 1000*60*5 = 300000 ms and the minimum distance is 0, so only
			// time limits how often updates arrive. Any exception, such as a security exception
			// when location permission is missing, is logged, and the controller then carries on
			// without updates.
			mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000*60*5, 0, mNetworkLocationListener);
        } catch (Exception e) {
			Log.i(TAG,"error registering to location updates: "+e.getMessage()+" stacktrack:"+e.getStackTrace());
        }
    }

    public void destroy(){
        try {
		    // This must be the same listener instance registered in the constructor, or the
		    // provider keeps calling it.
		    mLocationManager.removeUpdates(mNetworkLocationListener);
		}catch (Exception e){
			Log.i(TAG,"the was an error unsubscribing location updats");
		}
    }
	
	abstract void onLocationUpdate(LocationData newLocationData);
	
	private final LocationListener mNetworkLocationListener = new LocationListener() {
		
		// Maps provider status codes to readable names; a code not in the map gives null, which is
		// then stored as networkProviderStatus.
		HashMap<Integer,String> map = new HashMap() {{ 
			put(1,"TEMPORARILY_UNAVAILABLE"); 
			put(0,"OUT_OF_SERVICE"); 
			put(2,"AVAILABLE"); 
		}};
		 
		// Called back when the location changes
        public void onLocationChanged(Location location) {
        	Log.i(TAG,"LocationListener.onLocationChanged: " + location);
        	
        	// networkLocation is created on the first fix and reused afterwards, so it stays null
        	// for readers until a fix arrives.
        	if (null == mLocationData.networkLocation){
        		mLocationData.networkLocation = new LocationData.Location();
        	}
            mLocationData.networkLocation.accuracy = location.getAccuracy();
            mLocationData.networkLocation.longitude = location.getLongitude();
            mLocationData.networkLocation.latitude = location.getLatitude();
            onLocationUpdate(mLocationData);
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        	mLocationData.networkProviderStatus = map.get(status);
        	Log.i(TAG,"LocationListener.onStatusChanged: "+map.get(status));
        	onLocationUpdate(mLocationData);
        }

        public void onProviderEnabled(String provider) {
        	Log.i(TAG,"LocationListener.onProviderEnabled:" + provider);
        	mLocationData.networkProviderEnabled = true;
        	onLocationUpdate(mLocationData);
        }

        public void onProviderDisabled(String provider) {
        	Log.i(TAG,"LocationListener.onProviderDisabled:" + provider);
        	mLocationData.networkProviderEnabled = false;
        	onLocationUpdate(mLocationData);
        }
    };

    
    public LocationData getLocationData(){
    	return mLocationData;
    }
}
