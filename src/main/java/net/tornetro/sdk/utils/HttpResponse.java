/*
 * Holds an HTTP status code and a header map whose keys are lower-cased and whose value lists are
 * copied when the object is built. The constructor also derives a server/client clock difference
 * from the Date and Age headers, stores it under an internal header, and in that same step drops
 * transfer-encoding. Callers can overwrite a header with a single value and can read derived facts
 * such as the content type and the file size. provideHeadersForHost turns a multi-valued header
 * map into the single-valued map handed to the client, hiding internal headers. Custom
 * writeObject/readObject serialize the code and headers as counted lists of strings.
 */
package net.tornetro.sdk.utils;

import android.support.annotation.NonNull;
import android.support.v4.util.ArrayMap;

import net.tornetro.utils.DateParser;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HttpResponse implements Serializable {
    private int responseCode;
    /**
     * Keys set by the constructor are lower-case, but keys added through updateField are stored
     * exactly as given. After deserialization this is a HashMap rather than an ArrayMap.
     */
    private Map<String, List<String>> headers;

    /**
     * responseTime must be in the same unit as DateParser.parseDate's result. Age seconds are
     * multiplied by 1000 before being added to that result, so the unit is milliseconds.
     */
    public HttpResponse(int responseCode, Map<String, List<String>> connectionHeaders, long responseTime) {
        this.responseCode = responseCode;
        setHttpHeaders(connectionHeaders, responseTime);
    }

    public void updateResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() { return responseCode; }

    /**
     * Replaces all values of the header with one value. An existing list is cleared and reused, so
     * any holder of that list sees the change. The key is not lower-cased, so pass lower-case
     * names to reach headers set by the constructor.
     */
    public void updateField(String field, int newIntValue) {
        List<String> headerToModify = headers.get(field);
        if (headerToModify == null)
        {
            headerToModify = new ArrayList(1);
        }
        else
        {
            headerToModify.clear();
        }
        headerToModify.add(String.valueOf(newIntValue));
        headers.put(field, headerToModify);
    }

    /**
     * Same replace-all behaviour as the int overload, with the string stored as given.
     */
    public void updateField(String field, String newValue) {
        List<String> size = headers.get(field);
        if (size == null)
        {
            size = new ArrayList(1);
        }
        else
        {
            size.clear();
        }
        size.add(newValue);
        headers.put(field, size);
    }

    public String getContentType()
    {
        // Only the first value is returned, and null is returned when there is no content-type
        // header.
        List<String> contentTypeList = headers.get("content-type");
        return contentTypeList == null ? null : contentTypeList.get(0);
    }

    private void setHttpHeaders(Map<String, List<String>> httpHeaders, long responseTime) {
        // A fresh map is built here, so the caller's map is never modified.
        headers = new ArrayMap();
        // Copy the connection headers with lower-cased keys, copying each value list too.
        for (Map.Entry<String, List<String>> entry : httpHeaders.entrySet()) {

            String lowerCaseKey;

            // a null key is stored under an internal header name
            if (entry.getKey() == null)
                lowerCaseKey = "x-tornetro-code";
            else
                lowerCaseKey = entry.getKey().toLowerCase();

            List<String> headerValues = new ArrayList<String>();
            for (String val : entry.getValue())
            {
                headerValues.add(val);
            }

            // When there are several ETag values, all of them are still stored; the only effect is
            // a warning.
            if (lowerCaseKey.equals("etag")) {
                int numOfEtags = headerValues.size();
                if (numOfEtags > 1) {
                    Logger.w(Logger.LOG_FETCH, "Etag format not supported, size of Etag:", numOfEtags);
                }
            }
            headers.put(lowerCaseKey, headerValues);
        }

        // If the input already carries this internal key (matched after lower-casing), its value
        // is kept, and neither the diff computation nor the transfer-encoding removal below runs.
        if (!headers.containsKey("x-tornetro-server_client_diff")) {
            // record the server/client clock difference from the Date and Age headers
            List<String> serverDate = headers.get("date");

            if (serverDate != null) {
                try {
                    List<String> serverAge = headers.get("age");
                    long age = 0;
                    if (serverAge != null){
                        // Age is given in seconds and is converted to milliseconds to match the
                        // parsed date.
                        age = Long.valueOf(serverAge.get(0)) * 1000;
                    }

                    // Example: Date parses to 1,000,000 and Age is 5, so serverTime is 1,005,000.
                    // With a responseTime of 1,002,000, the stored diff is "3000".
                    long serverTime = DateParser.parseDate(serverDate) + age;
                    List<String> serverClientTimeDifference = new ArrayList<String>();
                    serverClientTimeDifference.add(String.valueOf(serverTime - responseTime));
                    headers.put("x-tornetro-server_client_diff", serverClientTimeDifference);
                } catch (IOException e1) {
                    // When the date cannot be parsed, no diff header is added, but
                    // transfer-encoding is still removed.
                    Logger.w(Logger.LOG_PREFETCH | Logger.LOG_FETCH, e1, "can't parse DATE field in HTTP response");
                }
            }

            headers.remove("transfer-encoding");
        }
    }

    public Map<String, List<String>> getHeaders(){
        // Returns the live map, so changes made by the caller change this response.
        return this.headers;
    }

    private long toFileSize(String rangeResponse) {
        //expect rangeResponse in form "bytes 206-206/458"
        if (rangeResponse == null) {
            return -1;
        }
        int equalSeparator = rangeResponse.indexOf('/');
        if (equalSeparator == -1) {
            Logger.w(Logger.LOG_GENERAL, "Illegal fileSize found in range response", rangeResponse);
            return -1;
        }
        if (rangeResponse.endsWith("/*")) { // the total size is unknown
            return -1;
        }
        // Everything after the first '/' is parsed as the total length.
        return Long.parseLong(rangeResponse.substring(equalSeparator + 1));
    }

    /**
     * return file size from the response header.<br/>
     * Uses the content-range header if present, otherwise the content-length header.<br/>
     *
     * @return file size if available. -1 otherwise.
     */
    public long getFileSize() {
        // content-range takes priority; content-length is consulted only when there is no
        // content-range header.
        List<String> rangeResponses = HttpUtil.getHeader(headers, "content-range");
        Long fileSize;
        if (rangeResponses == null) {
            List<String> contentLengths = HttpUtil.getHeader(headers, "content-length");
            if ((contentLengths == null) || contentLengths.isEmpty()) {
                // The result is -1 when neither header supplies a value.
                fileSize = -1l;
            } else {
                String contentLengthHeader = contentLengths.get(0);
                fileSize = Long.valueOf(contentLengthHeader);
            }
        } else {
            String rangeResponse = rangeResponses.get(0);
            fileSize = toFileSize(rangeResponse);
        }
        return fileSize;
    }

    /**
     * Writes the code, then the entry count, then for each entry its key, the value count and each
     * value. readObject reads them back in exactly this order.
     */
    private void writeObject(ObjectOutputStream stream) throws IOException {
        stream.writeInt(responseCode);
        // With null headers only the code is written. The reader then reaches end of data on the
        // count, catches the exception and keeps an empty map.
        if(headers != null) {
            stream.writeInt(headers.entrySet().size());
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                stream.writeObject(entry.getKey());
                List<String> headerValues = entry.getValue();
                stream.writeInt(headerValues.size());
                for (String values : headerValues)
                    stream.writeObject(values);
            }
        }
    }

    /**
     * Any IOException, ClassNotFoundException or NullPointerException is caught and logged. The
     * map then keeps whatever entries were read before the failure.
     */
    private void readObject(ObjectInputStream stream) {
        try {
            responseCode = stream.readInt();

            // The map is created before the count is read, so headers is non-null even when
            // reading fails immediately.
            headers = new HashMap();
            int numOfEntries = stream.readInt();
            for (int i = 0; i < numOfEntries; i++) {
                String key = (String) stream.readObject();
                int listSize = stream.readInt();
                List<String> listString = new ArrayList();
                for (int j = 0; j < listSize; j++) {
                    listString.add((String) stream.readObject());
                }
                headers.put(key, listString);
            }
        } catch (IOException | NullPointerException | ClassNotFoundException e) {
            Logger.w(Logger.LOG_CACHE, "No HTTP Response to serialize");
        }
    }

    //convert headers to the single-valued headers returned to the client
    public static Map<String, String> provideHeadersForHost(@NonNull Map<String,List<String>> headers, boolean callerShouldNotStoreItem)
    {
        Map<String, String> response = new ArrayMap<>();

        List<String> cacheControlOriginalHeader = headers.get("cache-control");
        // True when the first Cache-Control value yields a non-negative max-age from
        // HttpHeaders.parseMaxAge.
        boolean maxAgeExist =
                (cacheControlOriginalHeader != null)
                        && (HttpHeaders.parseMaxAge(cacheControlOriginalHeader.get(0)) >= 0);

        // Validation headers are stripped only when the caller will not store the item and the
        // response carries freshness information. Example: callerShouldNotStoreItem is true and an
        // expires header exists, so age, etag, expires, cache-control and last-modified are
        // skipped, and no-store is added after the loop.
        boolean removeValidationRelatedHeaders =
                callerShouldNotStoreItem
                && (headers.containsKey("expires") || maxAgeExist);

        for (Map.Entry<String, List<String>> entry : headers.entrySet()){
            String headerName = entry.getKey();
            List<String> entryValue = entry.getValue();
            // Only the first value of each header is passed on.
            String headerVal = entryValue.get(0);

            //make sure we don't pass internal headers to the client
            if (headerName != null &&
                    (!headerName.equals("x-tornetro-code")) &&
                    (!headerName.equals("x-tornetro-server_client_diff") &&
                        (!removeValidationRelatedHeaders ||
                        !(headerName.equals("age") ||
                            headerName.equals("etag") ||
                            headerName.equals("expires") ||
                            headerName.equals("cache-control") ||
                            headerName.equals("Pragma") ||
                            headerName.equals("last-modified")))))
            {
                //a content length of 0 is passed on as -1
                if (headerName.equals("content-length") && headerVal.equals("0")){
                    headerVal = "-1";
                }

                // The output key is the canonical-case form. If two input names map to the same
                // form, the later put wins.
                headerName = HttpHeaders.toCanonicalHeaderCase(headerName);

                response.put(headerName, headerVal);
                Logger.d("Response to client: adding", headerName, ":", headerVal);
            }
        }

        //when validation related headers were removed, add cache prevention headers instead
        if (removeValidationRelatedHeaders)
        {
            String cacheControlHeader = HttpHeaders.toCanonicalHeaderCase("cache-control");
            response.put(cacheControlHeader, "no-store");
            Logger.d("Response to client: adding", cacheControlHeader, ":", "no-store");
            String pragmaHeader = HttpHeaders.toCanonicalHeaderCase("Pragma");
            response.put(pragmaHeader, "no-store");
            Logger.d("Response to client: adding", pragmaHeader, ":", "no-store");
        }

        return response;
    }
}
