/*
 * Base for response wrappers that share one HttpResponse and work out the total resource size from
 * its headers. getFileSize prefers the Content-Range header and falls back to Content-Length. It
 * returns -1 when neither header gives a size.
 */
package net.tornetro.sdk.utils;

import java.util.List;
import java.util.Map;

public abstract class ResponseWrapper {
    public final HttpResponse response;

    public ResponseWrapper(HttpResponse httpResponse) {
        response = httpResponse;
    }

    public long parseFileSize(String rangeResponse) {
        long fileSize = -1;
        if (rangeResponse == null) {
            fileSize = -1;
        } else {
            int equalSeparator = rangeResponse.indexOf('/');
            if (equalSeparator == -1) {
                fileSize = -1;
                Logger.w(Logger.LOG_GENERAL, "Illegal fileSize found in range response", rangeResponse);
            } else if (rangeResponse.endsWith("/*")) { // the total size is unknown
                fileSize = -1;
            } else {
                fileSize = Long.parseLong(rangeResponse.substring(equalSeparator + 1));
            }
        }
        return fileSize;
    }

    public long getFileSize() {
        long fileSize = -1;
        List<String> rangeResponses = HttpUtil.getHeader(response.getHeaders(), "content-range");
        if (rangeResponses == null) {
            //There is no range support on the server
            List<String> contentLengths = HttpUtil.getHeader(response.getHeaders(), "content-length");
            if (contentLengths == null || contentLengths.isEmpty()) {
                fileSize = -1;
            } else {
                String contentLengthHeader = contentLengths.get(0);
                // Without range support the body length is the whole file size; a non-numeric
                // value throws NumberFormatException.
                fileSize = Long.valueOf(contentLengthHeader);
            }
        } else {
            String rangeResponse = rangeResponses.get(0);
            fileSize = parseFileSize(rangeResponse);
        }
        return fileSize;
    }

    public int getResponseCode() {
        return response.getResponseCode();
    }

    public void updateResponseCode(int responseCode) {
        response.updateResponseCode(responseCode);
    }

    public Map<String, List<String>> getHeaders() {
        return response.getHeaders();
    }
}
