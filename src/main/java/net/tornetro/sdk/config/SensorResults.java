package net.tornetro.sdk.config;

import android.hardware.SensorManager;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.tornetro.sdk.utils.Logger;

/**
 * Caches the latest sensor readings in DsrPrefs. -1 marks an unknown scalar value and -10000 an
 * unknown axis value.
 */
@Singleton
public class SensorResults {

    /**
     * Guards the read-modify-write of the step count, so concurrent updates cannot compute a delta
     * from the same previous count.
     */
    private final Object lock = new Object();

    @Inject
    DsrPrefs statusPrefs;

    @Inject
    public SensorResults() { /* default c'tor for dagger */ }

    /**
     * Cache luminance sensor results
     *
     * @param luminanceValue visible light sensor value
     */
    public void setLuminance(int luminanceValue) {
        statusPrefs.putInt("pref_lum_val", luminanceValue);
    }

    /**
     * Retrieve luminance sensor cached result
     *
     * @return luminance value of the visible light sensor
     */
    public int getLuminance() {
        return statusPrefs.getInt("pref_lum_val", -1);
    }

    /**
     * Cache pressure sensor results
     *
     * @param pressureValue pressure sensor value
     */
    public void setPressure(int pressureValue) {
        statusPrefs.putInt("pref_pressure_val", pressureValue);
    }

    /**
     * Retrieve pressure sensor cached result
     *
     * @return pressure value of the pressure sensor
     */
    public int getPressure() {
        return statusPrefs.getInt("pref_pressure_val", -1);
    }

    /**
     * Cache proximity sensor results
     *
     * @param distance proximity sensor value
     */
    public void setProximity(int distance) {
        statusPrefs.putInt("pref_prox_val", distance);
    }

    /**
     * Retrieve proximity sensor cached result
     *
     * @return distance value of the proximity sensor
     */
    public int getProximity() {
        return statusPrefs.getInt("pref_prox_val", -1);
    }

    /**
     * Cache instant steps delta
     *
     * @param stepsBetweenSamplings instant steps delta
     */
    private void setStepsDelta(float stepsBetweenSamplings) {
        statusPrefs.putFloat("pref_steps_delta", stepsBetweenSamplings);
    }

    /**
     * Update total steps count. Update last steps record with a new reading.
     *
     * @param stepsCount steps count
     */
    public void updateStepsCounter(float stepsCount) {

        synchronized (lock) {
            float instantStepsDelta;
            // The -1 default means no count has been stored yet.
            float previousStepsCount = statusPrefs.getFloat("pref_steps_count", -1);

            // Not set or sensor value was not actually updated yet
            if (previousStepsCount == -1.0F || stepsCount < previousStepsCount) {
                instantStepsDelta = -1.0F;
            } else {
                instantStepsDelta = stepsCount - previousStepsCount;
            }

            // set variables
            statusPrefs.putFloat("pref_steps_count", stepsCount);
            setStepsDelta(instantStepsDelta);
        }
    }

    /**
     * Retrieve steps delta sensor cached result
     *
     * @return last steps delta value of steps counter sensor
     */
    public float getStepsDelta() {
        return statusPrefs.getFloat("pref_steps_delta", -1);
    }

    /**
     * Cache accelerometer sensor results
     *
     * @param accelerometerValues [x,y,z] accelerometer sensor axis values
     */
    public void setAccelerometer(float[] accelerometerValues) {
        // The array needs at least three elements, or an ArrayIndexOutOfBoundsException is thrown.
        statusPrefs.putFloat("pref_acc_x", accelerometerValues[0]);
        statusPrefs.putFloat("pref_acc_y", accelerometerValues[1]);
        statusPrefs.putFloat("pref_acc_z", accelerometerValues[2]);
    }

    /**
     * Retrieve accelerometer sensor cached result
     *
     * @return [x,y,z] cached axis values of accelerometer sensor
     */
    public float[] getAccelerometer() {
        float[] accelerometer = new float[3];
        accelerometer[0] = statusPrefs.getFloat("pref_acc_x", -10000);
        accelerometer[1] = statusPrefs.getFloat("pref_acc_y", -10000);
        accelerometer[2] = statusPrefs.getFloat("pref_acc_z", -10000);
        return accelerometer;
    }

    /**
     * Cache magnetic field sensor results
     *
     * @param magnetic [x,y,z] magnetic field axis value
     */
    public void setMagnetic(float[] magnetic) {
        statusPrefs.putFloat("pref_mag_x", magnetic[0]);
        statusPrefs.putFloat("pref_mag_y", magnetic[1]);
        statusPrefs.putFloat("pref_mag_z", magnetic[2]);
    }

    /**
     * Retrieve magnetic field sensor cached result
     *
     * @return [x,y,z] cached axis values of magnetic field sensor
     */
    public float[] getMagnetic() {
        float[] magnetic = new float[3];
        magnetic[0] = statusPrefs.getFloat("pref_mag_x", -10000);
        magnetic[1] = statusPrefs.getFloat("pref_mag_y", -10000);
        magnetic[2] = statusPrefs.getFloat("pref_mag_z", -10000);
        return magnetic;
    }

    /**
     * Retrieve device orientation (Azimuth,Pitch,Roll)
     *
     * @return [Azimuth,Pitch,Roll] cached orientation values of accelerometer and magnetic sensors
     */
    public float[] getOrientation() {
        float[] orientationMat = new float[3];
        for (int index = 0; index < orientationMat.length; index++) {
            orientationMat[index] = -10000.0F;
        }

        float[] rotation = new float[9];
        float[] inclination = new float[9];

        // The cached -10000 placeholders are passed in as they are; the call returns false when
        // the vectors give no usable rotation.
        boolean success = SensorManager.getRotationMatrix(rotation, inclination, getAccelerometer(),
                getMagnetic());

        if (success) {
            // The inclination array is reused as the output buffer: its first three entries become
            // azimuth, pitch and roll in radians.
            SensorManager.getOrientation(rotation, inclination);
            System.arraycopy(inclination, 0, orientationMat, 0, orientationMat.length);
        } else {
            // set values to unknown value
            for (int i = 0; i < orientationMat.length; i++) {
                orientationMat[i] = -10000.0F;
            }
            Logger.d("SensorTesting", "failed to find rotation matrix");
        }
        return orientationMat;
    }

    /**
     * Overrides all sensor cached results with default invalid values.
     */
    public void reset() {
        float[] accelerationVector = {-10000.0F, -10000.0F,
                -10000.0F};
        setAccelerometer(accelerationVector);

        float[] magneticVector = {-10000.0F, -10000.0F,
                -10000.0F};
        setMagnetic(magneticVector);

        setPressure(-1);
        setLuminance(-1);
        setProximity(-1);
        setStepsDelta(-1.0F);
    }
}
