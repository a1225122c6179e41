/*
 * Records a "FETCH_USER_ACTIVITY" timed report each time the service is started, then stops itself
 * right away. Its API, report-submitter and clock dependencies are static, filled from the
 * ReporterMain component by the first constructed instance and shared by later ones.
 * onStartCommand makes sure the SDK is initialized, submits the report, waits at most one second
 * for the submission, then calls stopSelf.
 */
package net.tornetro.sdk.prefetching;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.tornetro.sdk.api.ReporterMain;
import net.tornetro.sdk.reports.ReportSubmitter;
import net.tornetro.sdk.reports.TimedAction;
import net.tornetro.sdk.utils.Logger;
import net.tornetro.sdk.utils.SystemClock;

@SuppressLint("Registered")
public class UpdatePresentService extends Service
{
    /**
     * The static fields outlive individual service instances, so the component is queried only
     * when a field is still null.
     */
    private static ReporterMain api = null;
    static class FetchUserActivityItem extends TimedAction
    {
        FetchUserActivityItem(long aTimeInMillisUTC)
        {
            super(aTimeInMillisUTC);
        }

        @Override
        public String getType()
        {
            return "FETCH_USER_ACTIVITY";
        }

    }

    private static ReportSubmitter reportQueue    = null;
    private static SystemClock     clock          = null;


    /**
     * The dependencies are resolved in the constructor, so ReporterMain.getComponent() must be
     * usable by the time Android creates the service.
     */
    public UpdatePresentService()
    {
        if ( api == null )
        {
            api = ReporterMain.getComponent().getReporterMain();
        }

        if ( reportQueue == null )
        {
            reportQueue = ReporterMain.getComponent().getReportSubmitter();
        }

        if ( clock == null )
        {
            clock = ReporterMain.getComponent().getSystemClock();
        }
    }

    // submits a user activity report and waits up to one second for it
    private void fetchUserActivity()
    {

        long timeNow = clock.currentTimeMillis();

        FetchUserActivityItem userActivityItem = new FetchUserActivityItem(timeNow);

        // submitReport returns a Future, which lets this method bound how long it waits for the
        // report to be handled.
        Future<?> future = reportQueue.submitReport(userActivityItem);
        try
        {
            // On timeout, interruption or a failed execution the exception is only logged and the
            // service still stops. Future.get does not cancel the submission on timeout.
            future.get(1l, TimeUnit.SECONDS);
        }
        catch ( InterruptedException | ExecutionException | TimeoutException e )
        {
            Logger.e(e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int Flags, int startId)
    {
        // Initialization runs before the report is built, so the submitter and clock are used on
        // an initialized SDK.
        api.ensureInitialized();
        Logger.d("UserPresentTrack","Running USER ACTIVITY Service");

        fetchUserActivity();

        // The service stops after one report. START_NOT_STICKY means Android does not recreate it
        // if the process is killed, so a lost start is not retried.
        stopSelf();
        return Service.START_NOT_STICKY;
    }

    /**
     * Returning null refuses binding; the service is used only through startService.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        // We don't provide binding, so return null
        return null;
    }

}
