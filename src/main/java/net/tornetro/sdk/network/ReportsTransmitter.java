/*
 * Starts TransmitReportsService at most once per interval, measuring wall-clock milliseconds since
 * a last-send time that is kept both in memory and in preferences. checkSchedule is the entry
 * point: it loads the stored time lazily, compares the elapsed time with the interval and, once
 * the interval has passed, stores the new time before firing the service intent. The interval
 * comes from the "rpts" policy group through configListener, which gets updates only after
 * register() has been called; until then, or when the group is missing, one day (86400 seconds)
 * applies. In the DEV run environment a fixed five-minute interval replaces the policy value.
 */
package net.tornetro.sdk.network;

import android.content.Context;
import android.content.Intent;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.tornetro.sdk.config.PolicyManager;
import net.tornetro.sdk.config.PolicyUpdateListener;
import net.tornetro.sdk.config.SdkInfo;
import net.tornetro.sdk.utils.Logger;
import net.tornetro.sdk.utils.SystemClock;
import net.tornetro.sdk.utils.TornetroPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Decides when the TransmitReportsService needs to be started, based on the
 * time passed since the last transmission.
 */
@Singleton
public class ReportsTransmitter
{
    private final Context               context;
    private final TornetroPreferences    prefs;
    private final SystemClock           clock;
    private final PolicyManager         policy;
    private final SdkInfo               sdkInfo;

    /**
     * Built once in the constructor and reused for every start, so each transmission sends the
     * same component and action.
     */
    private final Intent                transmitIntent;

    //note that 0 means never sent
    private long   lastTransmitTime           = 0;

    /**
     * Seconds between transmissions, replaced by applyReportConfig; it is multiplied by 1000
     * before being compared with the millisecond timestamps.
     */
    private int     intervalSeconds             = 86400; // t_btwn_rpts_exit
    //interval used in the DEV run environment
    public static final long DEV_INTERVAL_SECONDS = TimeUnit.MINUTES.toSeconds(5);

    @Inject
    public ReportsTransmitter( Context context,
                               TornetroPreferences prefs,
                               SystemClock clock,
                               PolicyManager policy,
                               SdkInfo aSdkInfo
    )
    {
        this.context    = context;
        this.prefs      = prefs;
        this.clock      = clock;
        this.policy       = policy;
        this.sdkInfo = aSdkInfo;

        // The explicit component targets TransmitReportsService directly, and the action string
        // lets that service tell this start apart from other starts.
        this.transmitIntent = new Intent(context, TransmitReportsService.class);
        transmitIntent.setAction("tornetro_transmission_service_start");
    }


    /**
     * This method attempts to SAFELY call Context.startService(Intent)
     */
    private void startTransmitService(){
        // Any Throwable from startService is logged instead of propagated, so checkSchedule
        // returns normally even when the service cannot be started; the new send time has already
        // been stored by then.
        try {
            context.startService(transmitIntent);
        }
        catch ( Throwable t ){
            Logger.reportTopLevelUncaughtException(t, "transmit");
        }
    }

    /**
     * Updates the in-memory copy and the persisted copy together, so a later process that reads
     * the preference sees the same time.
     */
    private void setLastTransmitTime(long timeInMillisUTC){
        lastTransmitTime = timeInMillisUTC;
        prefs.putLong("pref_reports_transmitter_last_sent", lastTransmitTime);
    }

    /**
     * Decides from elapsed time alone whether to start a transmission. Example in production: the
     * stored time is 1,000,000 ms and now is 87,400,000 ms, so 86,400,000 ms have elapsed, which
     * meets 86400 * 1000, and the service starts. At 50,000,000 ms the check is skipped.
     */
    public void checkSchedule(){
        // Zero in memory means nothing has been loaded yet. If the preference is also 0, the
        // elapsed time equals the current epoch time, which exceeds any interval, so the first
        // check transmits at once.
        if ( lastTransmitTime == 0 ){
            lastTransmitTime = prefs.getLong("pref_reports_transmitter_last_sent", 0);
        }

        long timeNow = clock.currentTimeMillis();

        // A negative result means the clock now reads earlier than the stored time, for example
        // after the device clock was set back.
        long timeFromLastAction = timeNow - lastTransmitTime;

        // in case we have reset the clock somehow (below 0 elapsed time), then we
        // reset the last transmit time
        if ( timeFromLastAction < 0 ){
            // Taking the current time as the new baseline restarts the wait for a full interval,
            // and nothing is sent on this call.
            setLastTransmitTime( timeNow );
            Logger.d("Schedule: Welcome back from the future, time traveller. Resetting timers");
        }
        else {
            // DEV_INTERVAL_SECONDS is 300 (five minutes), so development builds transmit far more
            // often than the one-day default.
            long interval = sdkInfo.runEnv == SdkInfo.RUN_ENV.DEV ? DEV_INTERVAL_SECONDS : intervalSeconds;
            // The comparison is inclusive, so an elapsed time exactly equal to the interval
            // already triggers a send.
            if ( timeFromLastAction >= interval * 1000)
            {
                Logger.d("Schedule: [", "pref_reports_transmitter_last_sent","] STARTING because time now", timeNow, "last act", lastTransmitTime, "interval", interval);
                // The time is stored before the service is started, so a repeated call within the
                // interval is skipped even if the start failed.
                setLastTransmitTime(timeNow);

                startTransmitService();
            }
            // normal case, not enough time has passed yet
            else
            {
                Logger.d("Schedule: [", "pref_reports_transmitter_last_sent","] SKIPPED because time from last action", timeFromLastAction, "is smaller than", interval * 1000, "millis");
            }
        }
    }


    /**
     * A non-null group without "t_btwn_rpts_exit" also ends up at 86400 through optInt's fallback;
     * a null group, for example when "rpts" is removed, restores the same default.
     */
    private void applyReportConfig( JSONObject reportConfig )
    {
        if (reportConfig != null)
        {
            intervalSeconds = reportConfig.optInt("t_btwn_rpts_exit", 86400);
        }
        else
        {
            intervalSeconds = 86400;
        }
    }

    /**
     * Subscribes to the "rpts" object group. It has no dependencies on other groups, and because
     * the array callback does nothing, only object updates change the interval.
     */
    private final PolicyUpdateListener configListener = new PolicyUpdateListener()
    {
        @Override
        public PolicyManager.ValueType getValueType()
        {
            return PolicyManager.ValueType.JSONObject;
        }

        @Override
        public String getConfigKey()
        {
            return "rpts";
        }

        @Override
        public String getTag()
        {
            return "DEPENDENCY_TAG_REPORTS:REPORTS_TRANSMITTER";
        }

        @Override
        public Set<String> getDependencies()
        {
            return Collections.emptySet();
        }

        @Override
        public void onPolicyUpdated(JSONObject policyGroup, boolean initialized)
        {
        	// The interval is replaced on every update, whether or not the load is the initial
        	// one; the next checkSchedule call applies it.
        	applyReportConfig(policyGroup);
        }

		@Override
		public void onPolicyUpdated(JSONArray modifiedValue,
				boolean initialLoad) {
			// we don't care
		}
    };

    /**
     * Until this runs, intervalSeconds keeps its default, because the policy manager has no
     * listener to call.
     */
    public void register()
    {
        policy.registerListener(configListener);
    }
}
