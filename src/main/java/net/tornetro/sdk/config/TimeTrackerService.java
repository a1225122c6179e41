/*
 * Android service that syncs the client clock with the server. Each start request runs, on a new
 * thread, a lookup of the TIME entry in the service map, a download from that URL and an update of
 * ClientServerTimeTracker from the response headers. The service then stops itself for that start
 * id.
 */
package net.tornetro.sdk.config;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import java.net.URL;

import net.tornetro.sdk.api.SdkReporterComponent;
import net.tornetro.sdk.api.SdkCore;
import net.tornetro.sdk.utils.Logger;
import net.tornetro.sdk.utils.ResponseData;
import net.tornetro.sdk.utils.threads.ThreadManager;

public class TimeTrackerService extends Service {

    /**
     * Key used to look up the time server URL in the service map.
     */
    private String getTimeTag() {
        return "TIME";
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        try {
            Logger.d("JDOE", "TimeTrackerService started");

            ThreadManager threads = SdkCore.getReporterComponent().getThreadManager();
            // onStartCommand runs on the main thread, so the download is moved to a new thread.
            threads.runInNewThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        SdkReporterComponent component = SdkCore.getReporterComponent();
                        // A failed lookup throws, and the catch below logs it as a warning;
                        // nothing is downloaded in that case.
                        URL time_url = component.getServiceMapManager().getService(getTimeTag()).url;
                        // read the response
                        ResponseData webResponse = component.getHttpUtil().download(time_url, 120000, 120000);
                        // Only the response headers are used; the body is ignored. The download
                        // above passes 120000 ms, two minutes, for both timeout arguments.
                        component.getClientServerTimeTracker().updateFromHeaders(webResponse.getHeaders());
                        Logger.d("TimeChanged service: setting diff ");
                    } catch (Throwable t) {
                        {
                            Logger.w(Logger.LOG_GENERAL, t);
                        }
                    } finally {
                        // In the finally block the service stops after success or failure. The
                        // startId form stops it only if no newer start request has come in.
                        stopSelf(startId);
                    }
                }
            });



        } catch (Throwable t) {
            // Covers failures in getting the component or thread manager. The error is logged, and
            // START_NOT_STICKY is still returned.
            Logger.e(t, "Failed to run TimeTrackerService");
        }


        // If we get killed after returning from here, don't restart
        return START_NOT_STICKY;
    }
}
