package net.tornetro.sdk.reports;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import net.tornetro.sdk.config.ServiceMapManager;
import net.tornetro.sdk.config.ServiceMapManager.ServiceEndpoint;
import net.tornetro.sdk.utils.HttpUtil;
import net.tornetro.sdk.utils.Logger;
import net.tornetro.sdk.utils.ResponseData;
import net.tornetro.utils.LogSink;

/**
 * A scheduled transmit component that transmits a file as stream content for a HTTP POST.
 * <p/>
 * The return status of the service defines what the transmitter should do with the file:
 * <ul>
 *     <li>If status is 200 or a client error then the transmitter deletes the file
 *     <li>Otherwise the transmitter retains the file
 * </ul>
 */
public abstract class FileReporter extends Reporter {


    private final HttpUtil httpUtil;


    protected FileReporter(LogSink logger,
                           ServiceMapManager serviceMap,
                           HttpUtil httpUtil) {
        super(logger, serviceMap);
        this.httpUtil = httpUtil;
    }

    protected abstract String getFileName();

    protected abstract InputStream openFile() throws IOException;

    protected abstract void deleteFile();

    @Override
    protected boolean transmitToServer(ServiceEndpoint serviceUrl) {
        boolean didSendSomething = false;
        try {
            InputStream data = openFile();
            // A null stream means there is nothing to send, so this is not a failure.
            if(data == null) {
                Logger.d(logTag,
                        "transmitFile - no-op because file doesn't exist or empty");
                return didSendSomething;
            }
            final ResponseData webResponse;
            try {
                Logger.d(logTag,
                        "transmitFile - will transmit", getFileName());
                // Connect and read timeouts are both 120000 ms, i.e. 2 minutes.
                webResponse = httpUtil.postStream(serviceUrl.url,
                        data, 120000, 120000, HttpUtil.CompressionMode.COMPRESS);
            } finally {
                // Closed whether or not the post throws, so the file is never left open.
                data.close();
            }

            int responseCode = webResponse.getResponseCode();
            if (isSuccessResponse(responseCode)) {
                didSendSomething = true;
                deleteFile();
                Logger.d(logTag, "transmitFile - deleted",
                        getFileName());
            }
            // A client error is both deleted and logged here, since only 200 skips the log.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                String postResponse = new String(webResponse.content, "UTF-8");
                Logger.w(Logger.LOG_POST,
                        "Failed to send file, error:", postResponse);
            }
        } catch (IOException e) {
            Logger.e(e);
        }

        return didSendSomething;
    }

}
