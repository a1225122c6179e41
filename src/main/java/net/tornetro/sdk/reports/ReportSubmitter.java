package net.tornetro.sdk.reports;

import java.util.concurrent.Future;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.tornetro.sdk.config.ServiceMapManager;
import net.tornetro.sdk.config.ClientServerTimeTracker;
import net.tornetro.sdk.config.InstallIdProvider;
import net.tornetro.sdk.config.SdkInfo;
import net.tornetro.sdk.config.ValueStore;
import net.tornetro.sdk.config.template.TemplateFormatter;
import net.tornetro.sdk.utils.DeviceInfo;
import net.tornetro.sdk.utils.FileLogger;
import net.tornetro.sdk.utils.GcmRegistrationStore;
import net.tornetro.sdk.utils.HttpUtil;
import net.tornetro.sdk.utils.SystemClock;
import net.tornetro.sdk.utils.TornetroPreferences;
import net.tornetro.sdk.utils.threads.ThreadManager;
import net.tornetro.sdk.utils.versions.VersionTracker;

/** Stores reports in the local report table on a background thread and
 * transmits them right away when the current user id differs from the
 * one saved after the last successful transmission.
 * */
@Singleton
public class ReportSubmitter extends TableReporter {

    private final ActionReportTable reportsTable;
    private final ThreadManager threads;
    private final TornetroPreferences prefs;
    private final InstallIdProvider userProfile;
    /**
     * Loaded from prefs at construction and replaced only after a successful transmit; null if no
     * id was ever saved.
     */
    private String lastUserId;

    @Inject
    protected ReportSubmitter(
            FileLogger logger,
            ActionReportTable reportsTable,
            InstallIdProvider userProfile,
            DeviceInfo deviceInfo,
            SdkInfo sdkInfo,
            ValueStore publisherInfo,
            VersionTracker appVersionHelper,
            SystemClock clock,
            ThreadManager threads,
            ServiceMapManager serviceMap,
            GcmRegistrationStore gcmRegistrationId,
            HttpUtil httpUtil,
            TornetroPreferences prefs,
            ClientServerTimeTracker clientServerTimeOffsetTracker
    ) {
        super(logger, userProfile, deviceInfo, sdkInfo, publisherInfo, appVersionHelper, clock, serviceMap,
                httpUtil, gcmRegistrationId, clientServerTimeOffsetTracker);
        this.reportsTable = reportsTable;
        this.threads = threads;
        this.prefs = prefs;
        this.userProfile = userProfile;
        // find last user id, if any
        lastUserId = prefs.getString("prefs_saved_user_id");
    }

    @Override
    public ActionTable getTable() {
        return reportsTable;
    }

    @Override
    protected String getName() {
        return "REPORTS";
    }

    @Override
    protected TemplateFormatter getServiceParams() {
        // Reports send no extra service parameters.
        return null;
    }

    @Override
    protected boolean isEnabled() {
        return true;
    }

    /**
     * True when a device id exists and differs from the saved one, including when none has been
     * saved yet. A null current id never triggers an immediate send.
     */
    private boolean buildBaseParams() {
        String currentUserId = userProfile.getDeviceId();
        String previousUserId = lastUserId;
        return (currentUserId != null
                && (previousUserId == null
                    || ! previousUserId.equals(currentUserId)));
    }

    /**
     * Saves the current device id both in memory and in prefs; a null id leaves both unchanged.
     */
    private void buildParams() {
        String currentUserId = userProfile.getDeviceId();
        if (currentUserId != null) {
            lastUserId = currentUserId;
            prefs.putString("prefs_saved_user_id", currentUserId);
        }
    }

    /** Store the given report and send pending reports if the user id changed */
    public Future<?> submitReport(final ReportEntry item) {
        // All work runs on the thread pool; the returned Future completes after the store and any
        // transmit.
        Future<?> future = threads.submit(new Runnable() {

            @Override
            public void run() {
                // Store this event, in case anything fails
                getTable().add(item);

                boolean shouldTransmitReportImmediately = buildBaseParams();
                // send right away only when the user id differs from the saved one
                if (shouldTransmitReportImmediately) {
                    // If transmission fails, the id is not saved, so the next submitted report
                    // tries again because the ids still differ.
                    boolean didUpdateServer = transmit();
                    if (didUpdateServer) {
                        // save the user id only after the server was updated
                        buildParams();
                    }
                }
            }
        });
        return future;
    }
}
