/*
 * Dagger module that supplies the application Context and several Android system services obtained
 * from it, each provided as a singleton.
 */
package net.tornetro.sdk.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

@Module
public class SystemServicesModule {

    /**
     * Every provider below obtains its service through this one context.
     */
    private final Context context;

    public SystemServicesModule(Context application) {
        this.context = application;
    }

    @Provides @Singleton
    Context provideContext() {
        return context;
    }

    @Provides @Singleton
    WifiManager provideWifiManager() {
        // getSystemService returns an Object, so each provider casts the result to the service
        // type it declares.
        return (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    @Provides @Singleton
    TelephonyManager provideTelephonyManager() {
        return (TelephonyManager)(context.getSystemService(Context.TELEPHONY_SERVICE));
    }

    @Provides @Singleton
    ConnectivityManager provideConnectivityManager() {
        return (ConnectivityManager)(context.getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    @Provides @Singleton
    PowerManager providePowerManager() {
        return (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    }

    @Provides @Singleton
    PackageManager providePackageManager() {
        return context.getPackageManager();
    }

    @Provides @Singleton
    SensorManager provideSensorManager() {
        return (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }
}
