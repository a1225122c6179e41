/*
 * Sends the rows of an ActionTable to a server endpoint in batches. transmitToServer takes a
 * snapshot of the row count, then repeatedly loads rows in order of lowest _id first. It wraps
 * their JSON in an events parameter next to device, install and timing parameters, and posts them.
 * Rows are deleted only when isSuccessResponse accepts the status. Device parameters are built
 * once and cached in baseParams, while timing parameters are recomputed for every request.
 */
package net.tornetro.sdk.reports;

import android.support.v4.util.SimpleArrayMap;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;

import net.tornetro.sdk.config.ClientServerTimeTracker;
import net.tornetro.sdk.config.InstallIdProvider;
import net.tornetro.sdk.config.SdkInfo;
import net.tornetro.sdk.config.ServiceMapManager;
import net.tornetro.sdk.config.ServiceMapManager.ServiceEndpoint;
import net.tornetro.sdk.config.ValueStore;
import net.tornetro.sdk.utils.DeviceInfo;
import net.tornetro.sdk.utils.GcmRegistrationStore;
import net.tornetro.sdk.utils.HttpUtil;
import net.tornetro.sdk.utils.Logger;
import net.tornetro.sdk.utils.ResponseData;
import net.tornetro.sdk.utils.SystemClock;
import net.tornetro.sdk.utils.versions.VersionTracker;
import net.tornetro.utils.LogSink;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A scheduled transmit component that transmits a group of DB records using a HTTP POST.
 * <p/>
 * The return status of the service defines what the transmitter should do with the records:
 * <ul>
 * <li>If status is 200 or a client error then the transmitter deletes the transmitted records
 * <li>Otherwise the transmitter retains the records in DB
 * </ul>
 */
public abstract class TableReporter extends Reporter {

    private final InstallIdProvider userProfile;
    private final DeviceInfo deviceInfo;
    private final SdkInfo sdkInfo;
    private final ValueStore publisherInfo;
    private final VersionTracker appVersionHelper;
    private final SystemClock clock;
    private final HttpUtil httpUtil;
    private final GcmRegistrationStore gcmRegistrationId;
    private final ClientServerTimeTracker clientServerTimeOffsetTracker;

    /**
     * Filled lazily by buildBaseParams on first use and never rebuilt, so values such as the
     * install id or host version reflect the first transmission of this instance.
     */
    private SimpleArrayMap<String, String> baseParams = null;


    protected TableReporter(LogSink logger, InstallIdProvider userProfile,
                            DeviceInfo deviceInfo, SdkInfo sdkInfo,
                            ValueStore publisherInfo, VersionTracker appVersionHelper,
                            SystemClock clock, ServiceMapManager serviceMap,
                            HttpUtil httpUtil, GcmRegistrationStore gcmRegistrationId,
                            ClientServerTimeTracker clientServerTimeOffsetTracker) {
        super(logger, serviceMap);
        this.userProfile = userProfile;
        this.deviceInfo = deviceInfo;
        this.sdkInfo = sdkInfo;
        this.publisherInfo = publisherInfo;
        this.appVersionHelper = appVersionHelper;
        this.clock = clock;
        this.httpUtil = httpUtil;
        this.gcmRegistrationId = gcmRegistrationId;
        this.clientServerTimeOffsetTracker = clientServerTimeOffsetTracker;
    }

    protected abstract ActionTable getTable();


    private Map<String, String> buildBaseParams() {
        if (baseParams == null) {
            baseParams = new SimpleArrayMap<>();
            baseParams.put("id", userProfile.getDeviceId());
            baseParams.put("install_id", userProfile.getInstallId());
            baseParams.put("brand", deviceInfo.getBrand());
            baseParams.put("model", deviceInfo.getModel());
            baseParams.put("os", String.valueOf(deviceInfo.getSdkVersion()));
            // sdk_ver is always sent as the fixed string 99, not read from sdkInfo.
            baseParams.put("sdk_ver", String.valueOf(99));
            baseParams.put("host_ver", String.valueOf(appVersionHelper.getVersionCode()));
        }

        // A copy is returned because the caller adds timing and events entries; writing into
        // baseParams would carry a previous batch's events into later requests.
        return new android.support.v4.util.ArrayMap<String, String>(baseParams);
    }

    /**
     * Called for each request, so tx_time is the moment of that post, not of the first one.
     */
    private void addTimingParams(Map<String, String> pairs) {
        pairs.put("tx_time", String.valueOf(clock.currentTimeMillis()));
        pairs.put("tz_offset", String.valueOf(clock.getTimeZoneOffset()));
        pairs.put("package", publisherInfo.getValue());
        pairs.put("regId", gcmRegistrationId.getRegistrationId());
    }

    private Map<String, String> buildParams() {
        Map<String, String> pairs = buildBaseParams();
        addTimingParams(pairs);

        return pairs;
    }

    @Override
    protected boolean transmitToServer(ServiceEndpoint serviceUrl) {
        boolean didSendSomething = false;
        // The loop stops once this many rows have been acknowledged, so rows added meanwhile may
        // wait for a later transmit.
        int reportsToSendCount = getTable().getRowCount();
        if (reportsToSendCount == 0) {
            Logger.d(logTag,
                    "transmitReports - no-op because no reports accumulated in total");
            return false;
        }
        Logger.d(logTag,
                "transmitReports - will transmit", reportsToSendCount,
                "reports in bulks of", 1000);
        boolean sendMore = true;
        while (sendMore) {
            sendMore = false;
            // Each batch holds up to 1000 rows and ends early once the summed length of the params
            // strings reaches 1000000. The size check comes after a row is added, so a batch may
            // exceed that length by its last row.
            ActionBatch eventsList = getTable().load(1000,
                    1000000);
            int eventsCount = eventsList.getSize();
            if (eventsCount == 0) {
                Logger.d(logTag,
                        "transmitReports - no-op because no reports accumulated in bulk"
                );
                return didSendSomething;
            }
            Logger.i(Logger.LOG_POST, logTag, "transmitReports - sending",
                    eventsCount, "events to server");

            JSONArray jsonArr = new JSONArray();
            for (JSONObject action : eventsList.getActions()) {
                jsonArr.put(action);
            }
            Map<String, String> pairs = buildParams();
            pairs.put("events", jsonArr.toString());

            try {
                ResponseData webResponse = httpUtil.postParams(serviceUrl.url, pairs,
                        120000, 120000,
                        HttpUtil.CompressionMode.COMPRESS);

                int responseCode = webResponse.getResponseCode();
                // A 200 or a client error both delete the batch, so rejected data is not resent.
                // Any other status leaves sendMore false, which ends the loop after this one
                // attempt and keeps the rows.
                if (isSuccessResponse(responseCode)) {

                    didSendSomething = true;

                    int actualDeletionCount = getTable()
                            .delete(eventsList.getActionIds());
                    if (actualDeletionCount != eventsCount) {
                        Logger.e(logTag
                                + "transmitReports - problem deleting actions, actual deleted count (",
                                actualDeletionCount, ") does not match expected (", eventsCount, ")");
                    }

                    // Example: with 2500 rows counted, batches of 1000, 1000 and 500 leave 1500,
                    // 500 and 0, and the loop stops after the third post.
                    reportsToSendCount -= eventsCount;
                    sendMore = reportsToSendCount > 0;

                    // The client-server time offset is updated only from accepted responses.
                    clientServerTimeOffsetTracker.updateFromHeaders(webResponse.getHeaders());
                    Logger.i(Logger.LOG_POST, logTag
                                    + "transmitReports - reports leftover from the original count:"
                            , reportsToSendCount, "-> sendMore =", sendMore);

                }
                // Client errors were already treated as success above, but they are still logged
                // here with the response body.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    String postResponse = new String(webResponse.content, "UTF-8");
                    Logger.w(Logger.LOG_POST, "Failed to send reports:",
                            postResponse);
                }
            } catch (IOException e) {
                // An IOException also ends the loop, since sendMore was reset to false before the
                // post, and the batch stays in the table.
                Logger.w(Logger.LOG_POST, e);
            }
        }

        return didSendSomething;
    }

}
