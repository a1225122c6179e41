package net.tornetro.sdk.config;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.io.IOException;
import java.net.URL;

import net.tornetro.sdk.api.SdkReporterComponent;
import net.tornetro.sdk.api.SdkCore;
import net.tornetro.sdk.utils.Logger;
import net.tornetro.sdk.utils.ResponseData;
import net.tornetro.sdk.utils.TornetroPreferences;
import net.tornetro.sdk.utils.threads.ThreadManager;

/**
 * Compares the wall clock with elapsed realtime, which time changes do not move, to measure how
 * far the clock jumped.
 */
public class TimeChangedReceiver extends BroadcastReceiver {

    private static String getTimeTag() {
        return "TIME";
    }

    private final static Object clockLock = new Object();


    /**
     * Fetches the TIME service and updates the client-server offset from the response headers;
     * failures are only logged.
     */
    public static void scheduleTimeSync() {

        Logger.d("TimeChangedReceiver: adding schedule of OneOffTask to TimeTRackService");

        ThreadManager threads = SdkCore.getReporterComponent().getThreadManager();

        threads.runInNewThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkReporterComponent component = SdkCore.getReporterComponent();
                    URL time_url = component.getServiceMapManager().getService(getTimeTag()).url;
                    // read the response
                    ResponseData webResponse = component.getHttpUtil().download(time_url, 120000, 120000);
                    component.getClientServerTimeTracker().updateFromHeaders(webResponse.getHeaders());
                    Logger.d("TimeChanged service: setting diff ");
                } catch (IOException e)
                {
                    Logger.d("TimeChanged service: failed");
                }
                catch (ServiceMapManager.ServiceLookupException e) {
                    Logger.e(e, "could not find time url in servicemap");
                }
            }
        });
    }


    @Override
    public void onReceive(Context context, Intent intent) {

        // detect the new time offset and store it
        Long timeChanged = detectClockChange();

        ClientServerTimeTracker clientServerTimeOffsetTracker = SdkCore.getReporterComponent().getClientServerTimeTracker();

        // null means the amount is unknown, so the stored offsets cannot be corrected and are
        // cleared.
        if (timeChanged == null) {
            // we don't know how much the time changed by. clear the diff.
            clientServerTimeOffsetTracker.clearOffsets();

            // we also need a sync with server as soon as possible
            TimeChangedReceiver.scheduleTimeSync();
        } else {
            // Receives 0 when the clock moved by no more than 500 ms.
            clientServerTimeOffsetTracker.adjustOffset(timeChanged);
        }
    }

    /**
     * @return null if the change type is unknown, otherwise the time change in ms.
     */
    private static Long detectClockChange() {

        TornetroPreferences prefs = SdkCore.getReporterComponent().getTornetroPreferences();

        long lastClockTime;
        long lastRealTime;

        // reference points stored at the last detected change
        synchronized (clockLock) {
            // clockLock keeps the two reference values read and written as a pair.
            lastClockTime = prefs.getLong("last_clock_time", 0);
            lastRealTime = prefs.getLong("last_real_time", 0);
        }

        long nowClockTime = System.currentTimeMillis();
        long nowRealTime = SystemClock.elapsedRealtime();
        long lastTimeChangeClockTime = lastClockTime;
        // Example: last clock 1000000, last realtime 50000 and now realtime 80000 give an expected
        // clock of 1030000; a clock now reading 1090000 is a change of +60000 ms.
        long expectedClockTime = lastTimeChangeClockTime + (nowRealTime - lastRealTime);

        // A deviation within 500 ms counts as no change. A missing reference point or elapsed
        // real time going back (e.g. after a reboot) means the change amount is unknown.
        // Check something drifted / something changed
        if (lastTimeChangeClockTime == 0
                || nowRealTime < lastRealTime
                || (nowClockTime < expectedClockTime - 500 || nowClockTime > expectedClockTime + 500)) {

            // store the last time change detected
            synchronized (clockLock) {
                // References are only replaced when a change is detected; otherwise later checks
                // still measure from the older pair.
                prefs.putLong("last_clock_time", nowClockTime);
                prefs.putLong("last_real_time", nowRealTime);
            }

            // now try and figure out the new and old clock values.
            if (lastTimeChangeClockTime != 0 && nowRealTime >= lastRealTime) {
                Logger.d("TimeChangedReceiver: Time changed significantly. Changed by ", nowClockTime - expectedClockTime, "ms");
                return nowClockTime - expectedClockTime;
            } else {
                Logger.d("TimeChangedReceiver: Time changed by unknown amount, need to sync to server");
                return null;
            }
        }

        return 0L;
    }
}
