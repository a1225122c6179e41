/*
 * Android service that refreshes the service map. Each start request runs
 * ServiceMapManager.fetchServices on a new thread, then stops the service for that start id.
 */
package net.tornetro.sdk.config;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import net.tornetro.sdk.api.SdkCore;
import net.tornetro.sdk.utils.Logger;
import net.tornetro.sdk.utils.threads.ThreadManager;

public class ServiceMapUpdateService extends Service {
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound, only started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {

        // onStartCommand runs on the main thread, so the network work is moved to a new thread.
        ThreadManager threads = SdkCore.getReporterComponent().getThreadManager();

        threads.runInNewThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ServiceMapManager serviceMap = SdkCore.getReporterComponent().getServiceMapManager();
                    serviceMap.fetchServices();

                } catch (Throwable t) {
                    // Any failure, including an Error, is only logged as a warning.
                    Logger.w(Logger.LOG_GENERAL, t);
                } finally {
                    // In the finally block the service stops even after a failure. The startId
                    // form stops it only if no newer start request has come in since.
                    stopSelf(startId);
                }
            }
        });

        // If we get killed after returning from here, don't restart
        return START_NOT_STICKY;
    }
}
