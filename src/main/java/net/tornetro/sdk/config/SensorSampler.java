/*
 * Takes one-shot readings from device sensors and stores them in SensorResults. initSensors must
 * run first to look the sensors up. sample then runs at most once per five minutes unless forced:
 * it resets stored results, registers this listener for the sensor groups the filter bits select,
 * and marks data as pending in prefs. Each reading is stored and its sensor unregistered, while
 * readings 60 s or more after the sampling start drop every registration. Only unregisterAll
 * clears the pending flag; until then later sample calls skip registration.
 */
package net.tornetro.sdk.config;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.tornetro.sdk.utils.DeviceInfo;
import net.tornetro.sdk.utils.Logger;
import net.tornetro.sdk.utils.SystemClock;

@Singleton
public class SensorSampler implements SensorEventListener {

    @Inject
    SensorResults sensorResults;

    @Inject
    SensorManager sensorManager;

    @Inject
    DeviceInfo deviceInfo;

    @Inject
    SystemClock clock;

    @Inject
    DsrPrefs statusPrefs;

    /**
     * Null until initSensors runs or when the device has no such sensor; sample checks for null
     * before registering.
     */
    private Sensor lightSensor;
    private Sensor accelerometerSensor;
    private Sensor magneticSensor;

    /**
     * Stays null below KitKat because initSensors skips the lookup there.
     */
    private Sensor stepCounterSensor;
    private Sensor proximitySensor;
    private Sensor pressureSensor;


    @Inject
    public SensorSampler() { /* dagger c'tor */ }



    /**
     * getDefaultSensor returns null for sensor types the device lacks. If sample runs before this
     * method, every field is null: nothing is registered, but the data is still marked pending.
     */
    public void initSensors()
    {
        lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        // steps sensor api begins from KitKat - so in old devices this is not initialized
        if (deviceInfo.getSdkVersion() >= Build.VERSION_CODES.KITKAT) {
            stepCounterSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        }

        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        pressureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
    }

    /**
     * The pending flag lives in statusPrefs under one key, not in a field, and isDataPending reads
     * the same key.
     */
    private void setDataPending(boolean pref) {
        statusPrefs.putBoolean("pref_sensors_data_pending", pref);
    }

    public boolean isDataPending() {
        return statusPrefs.getBoolean("pref_sensors_data_pending", false);
    }

    /**
     * forceSensing bypasses the time check. Bit 0x10 of sensorsFilter selects light,
     * accelerometer, magnetic and proximity; bit 0x20 selects step counter and pressure. Returns
     * false when throttled or when registration throws. Returns true otherwise, including when
     * registration is skipped because data is still pending.
     */
    public boolean sample(boolean forceSensing, int sensorsFilter) {

        long currentTime = clock.currentTimeMillis();
        long sensorsSamplingTime = getLastSamplingTime();
        // 300000 ms is five minutes. Example: last sample at 1000000, now 1200000, difference
        // 200000, so the cycle is skipped. With no stored time the default is 0, so the first call
        // passes. A clock set back gives a negative difference and also skips.
        if (!forceSensing && (currentTime - sensorsSamplingTime) <= 300000L) {
            // skip data sampling
            Logger.d("SensingUtility", "Skipping sensing cycle, current time:", currentTime, " last cycle:", sensorsSamplingTime);
            return false;
        }

        // re-store last data sampling time
        statusPrefs.putLong("pref_last_sens_time", currentTime);

        // The time was stored before any registration, so the five-minute window restarts even
        // when registration is skipped or fails. Example: a filter of 0x30 enables both groups,
        // 0x10 only the first. Other bits are ignored.
        boolean sensorsGroupOneEnable = (sensorsFilter & 0x10) > 0;
        boolean sensorsGroupTwoEnable = (sensorsFilter & 0x20) > 0;

        // subscribe to all sensors
        try {
            // clear all sensors data only if not other pending metric data is waiting for sensors data.
            if (!isDataPending()) {
                // Overwrites old values with -1 and -10000 markers, so a sensor that never reports
                // leaves a marker rather than a stale reading.
                sensorResults.reset();

                // register listeners upon request to sample specific sensors
                if (sensorsGroupOneEnable && lightSensor != null) {
                    sensorManager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
                }
                if (sensorsGroupOneEnable && accelerometerSensor != null) {
                    sensorManager.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
                }
                if (sensorsGroupOneEnable && magneticSensor != null) {
                    sensorManager.registerListener(this, magneticSensor, SensorManager.SENSOR_DELAY_NORMAL);
                }
                if (sensorsGroupTwoEnable && (stepCounterSensor != null && deviceInfo.getSdkVersion() >= Build.VERSION_CODES.KITKAT)) {
                    sensorManager.registerListener(this, stepCounterSensor, SensorManager.SENSOR_DELAY_NORMAL);
                }
                if (sensorsGroupOneEnable && proximitySensor != null) {
                    sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
                }
                if (sensorsGroupTwoEnable && pressureSensor != null) {
                    sensorManager.registerListener(this, pressureSensor, SensorManager.SENSOR_DELAY_NORMAL);
                }

                // listeners registered - mark sensors data as pending
                setDataPending(true);
            } else {
                // Another metadata request in queue, skipping this sampling cycle.
                Logger.w(Logger.LOG_GENERAL, "SensingUtility", "Out of order sensors registration.");
            }
        } catch (Exception e) {
            // we encountered a problem registering sensors, we unsubscribe from all if left.
            unregisterAll();
            // unregisterAll has already removed any listeners registered before the failure and
            // cleared the pending flag.
            return false;
        }

        return true;
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
        // no implementation
    }


    @Override
    public final void onSensorChanged(SensorEvent event) {
        try {
            long sensorsSamplingTime = getLastSamplingTime();
            long currentTime = clock.currentTimeMillis();

            // The 60000 ms window counts from the time sample stored. Example: sampling at T, a
            // reading at T+5000 is stored, but one at T+61000 unregisters every sensor. That path
            // leaves the pending flag set.
            if ((currentTime - sensorsSamplingTime) < 60000L) {
                switch (event.sensor.getType()) {
                    case Sensor.TYPE_ACCELEROMETER:
                        // Stores values[0..2] as the x, y and z axes, then unregisters so only the
                        // first reading per cycle is kept.
                        sensorResults.setAccelerometer(event.values);
                        sensorManager.unregisterListener(this, accelerometerSensor);
                        break;

                    case Sensor.TYPE_PRESSURE:
                        // The float is truncated to int, so 1013.7 hPa is stored as 1013; light
                        // and proximity below are truncated the same way.
                        sensorResults.setPressure((int) event.values[0]);
                        sensorManager.unregisterListener(this, pressureSensor);
                        break;

                    case Sensor.TYPE_LIGHT:
                        sensorResults.setLuminance((int) event.values[0]);
                        sensorManager.unregisterListener(this, lightSensor);
                        break;

                    case Sensor.TYPE_PROXIMITY:
                        sensorResults.setProximity((int) event.values[0]);
                        sensorManager.unregisterListener(this, proximitySensor);
                        break;

                    case Sensor.TYPE_MAGNETIC_FIELD:
                        sensorResults.setMagnetic(event.values);
                        sensorManager.unregisterListener(this, magneticSensor);
                        break;

                    case Sensor.TYPE_STEP_COUNTER:
                        if (deviceInfo.getSdkVersion() >= Build.VERSION_CODES.KITKAT) {
                            // The step counter is cumulative since reboot, so updateStepsCounter
                            // turns it into a delta from the previously stored count.
                            sensorResults.updateStepsCounter(event.values[0]);
                            sensorManager.unregisterListener(this, stepCounterSensor);
                        }
                        break;

                    default:
                        Logger.w(Logger.LOG_GENERAL, "SensingUtility", "Sensor reading was not handled");
                }
            } else {
                // unregister all sensors - when getting updated sensors values, and sampling time is invalid.
                sensorManager.unregisterListener(this);
            }
        } catch (Throwable t) {
            // Every Throwable is caught and logged, so nothing escapes back into the sensor
            // callback.
            Logger.e(t);
        }
    }

    public long getLastSamplingTime() {
        return statusPrefs.getLong("pref_last_sens_time", 0L);
    }

    /**
     * Removes this listener from every sensor and clears the pending flag, the only place in this
     * class that clears it.
     */
    public void unregisterAll() {
        sensorManager.unregisterListener(this);
        setDataPending(false);
    }
}
