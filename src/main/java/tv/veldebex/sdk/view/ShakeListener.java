package tv.veldebex.sdk.view;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import tv.veldebex.sdk.util.VeldeBexLog;

/**
 * SensorEventListener implementation for listening for 'shake' gestures. 
 * Usage:
 * 1. setShakeListener() and resume()
 * 2. If a 'shake' is detected, the listener's onShake() is called. 
 * 3. You can pause() at any time, and resume() when you want to continue. 
 */

public class ShakeListener implements SensorEventListener {

    // min time between shake events
    private static final int SHAKE_DURATION = 1000;

    // more shakes more chance it is a user initiated shake and not just some random shaking
    private static final int SHAKE_COUNT = 3;

    // max time since the last force before the shake count is reset
    private static final int SHAKE_TIMEOUT = 500;

    // detected shake must be at least this velocity^2
    private static final int VELOCITY_SQR_THRESHOLD = 2;

    // min time since last measurement
    private static final int TIME_THRESHOLD = 90;
    
    private long lastTime;
    /**
     * The first accepted reading after construction is measured against -1 on every axis, not
     * against a real sample.
     */
    private float lastXacc = -1.0f, lastYacc = -1.0f, lastZacc = -1.0f;

    // number of shakes so far - fire event when shakeCount reaches SHAKE_COUNT
    private int shakeCount = 0;
    
    // the last time shake criteria were met
    private long lastShake; 
    
    // the last time any force was applied (shake or not)
    private long lastForce;

    public static abstract class OnShakeListener {
    	
        public abstract void onShake();
    }

    private OnShakeListener shakeListener;

    private SensorManager sensorMgr;
    
    public void setShakeListener(OnShakeListener newListener) {
        this.shakeListener = newListener;
    }
    
    /**
     * Start listening, and fire shake events to a listener. 
     */
    public void resume(Context context) {
    	// A missing sensor service throws, but a failed registration below only logs and leaves
    	// this listener inert.
    	sensorMgr = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorMgr == null) {
        	throw new UnsupportedOperationException("Sensors not supported");
        }

        boolean supported = sensorMgr.registerListener(this, sensorMgr.
                    getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);

        if (!supported) {
            sensorMgr.unregisterListener(this, sensorMgr.
                        getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
            VeldeBexLog.error("Accelerometer not supported!! Shake events not recorded!");
        }
        // Starts the interval clock here, so the first reading is accepted only once more than
        // TIME_THRESHOLD ms have passed since resume().
        lastTime = System.currentTimeMillis();
    }
    
    /**
     * Stop listening.
     */
    public void pause() {
    	if (sensorMgr != null) {
    		sensorMgr.unregisterListener(this, sensorMgr.
                    getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
    		// Cleared so a second pause() does nothing.
    		sensorMgr = null;
    	}
    }
    
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
        	return;
        }
        
        long now = System.currentTimeMillis();
	
	    // lastForce starts at 0, so the very first event always resets the count.
	    if ((now - lastForce) > SHAKE_TIMEOUT) {
	        shakeCount = 0;
	    }	        

	    long diff = now - lastTime;
		// Readings 90 ms or less after the last accepted one are dropped whole, and the baseline
		// values are not updated.
		if(diff > TIME_THRESHOLD) {
		    
		    // Squared change in acceleration times squared elapsed seconds. A change of 10 on one
		    // axis over 150 ms gives 100 * 0.0225 = 2.25, which counts. The same change over 100
		    // ms gives 1.0, which does not.
		    double speed = (Math.pow((event.values[0] - lastXacc), 2) +
			          Math.pow((event.values[1] - lastYacc), 2) +
			          Math.pow((event.values[2] - lastZacc), 2)) *
					  Math.pow((diff / 1000.0f), 2);
		      
		    if (speed > VELOCITY_SQR_THRESHOLD) {
		        // The count is incremented before the SHAKE_DURATION check. Within a second of the
		        // last shake it keeps climbing, and the next force after that second fires at
		        // once.
		        if ((++shakeCount >= SHAKE_COUNT) && (now - lastShake > SHAKE_DURATION)) {
		            lastShake = now;
		            shakeCount = 0;
		            if (shakeListener != null) {
		                shakeListener.onShake();
		            }
		        }
		        lastForce = now;
		    }
		    
		    lastTime = now;
		    lastXacc = event.values[0];
		    lastYacc = event.values[1];
		    lastZacc = event.values[2];
		}
    }
}
