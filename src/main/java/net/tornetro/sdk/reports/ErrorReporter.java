/*
 * Transmits stored error rows. The batching and posting logic of TableReporter runs against the
 * injected ErrorsTable. The name ERRORS selects both the service-map entry and the log tag, and
 * with no service parameters the endpoint is looked up by name alone. Settings never switch this
 * transmission off.
 */
package net.tornetro.sdk.reports;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.tornetro.sdk.config.ClientServerTimeTracker;
import net.tornetro.sdk.config.InstallIdProvider;
import net.tornetro.sdk.config.SdkInfo;
import net.tornetro.sdk.config.ServiceMapManager;
import net.tornetro.sdk.config.ValueStore;
import net.tornetro.sdk.config.template.TemplateFormatter;
import net.tornetro.sdk.utils.DeviceInfo;
import net.tornetro.sdk.utils.FileLogger;
import net.tornetro.sdk.utils.GcmRegistrationStore;
import net.tornetro.sdk.utils.HttpUtil;
import net.tornetro.sdk.utils.SystemClock;
import net.tornetro.sdk.utils.versions.VersionTracker;

@Singleton
public class ErrorReporter extends TableReporter {

    private final ErrorsTable errorsTable;

    @Inject
    public ErrorReporter(ErrorsTable errorsTable,SystemClock clock, FileLogger loggerInstance,
                         InstallIdProvider userProfile,
                         DeviceInfo deviceInfo, SdkInfo sdkInfo,
                         ValueStore publisherInfo, VersionTracker appVersionHelper,
                         ServiceMapManager serviceMap,
                         HttpUtil httpUtil, GcmRegistrationStore gcmRegistrationId,
                         ClientServerTimeTracker clientServerTimeOffsetTracker) {
        // The superclass takes the clock after the version tracker, so the arguments are reordered
        // here.
        super(loggerInstance, userProfile, deviceInfo, sdkInfo,
                publisherInfo, appVersionHelper, clock, serviceMap,
                httpUtil, gcmRegistrationId, clientServerTimeOffsetTracker);

        this.errorsTable = errorsTable;
    }

    @Override
    public ActionTable getTable() {
        return errorsTable;
    }

    /**
     * Reporter builds its logTag from this name while the superclass is still being constructed,
     * so it must not rely on fields of this class such as errorsTable.
     */
    @Override
    protected String getName() {
        return "ERRORS";
    }

    @Override
    protected TemplateFormatter getServiceParams(){
        return null;
    }

    /**
     * Error reporting is always enabled
     */
    @Override
    protected boolean isEnabled() {
        return true;
    }
}
