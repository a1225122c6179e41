/*
 * Base report entry that stores its time in whole seconds and emits it in the time JSON field,
 * with getType as the type field.
 */
package net.tornetro.sdk.reports;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class TimedAction implements ReportEntry{
    public final long timestampSeconds;

    public TimedAction(long timeInMillis) {
        // Integer division truncates, so 12999 ms becomes 12.
        this.timestampSeconds = timeInMillis / 1000;
    }

    @Override
    public long getTimestamp() {
        return timestampSeconds;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject eventItem = new JSONObject();
        eventItem.put("type", getType());
        eventItem.put("time",  timestampSeconds);
        return eventItem;
    }
}
