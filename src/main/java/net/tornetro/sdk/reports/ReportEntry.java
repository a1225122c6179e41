/*
 * A report item exposing its timestamp, type and JSON form; conversion may throw JSONException.
 */
package net.tornetro.sdk.reports;

import org.json.JSONException;
import org.json.JSONObject;

public interface ReportEntry {

    long getTimestamp();

    String getType();

    JSONObject toJson() throws JSONException;
}
